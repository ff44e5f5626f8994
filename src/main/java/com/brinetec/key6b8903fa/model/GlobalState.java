package com.brinetec.key6b8903fa.model;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Container for values that are "global" in the app. If the values should disappear if the app gets killed, then put
 * them into this object instead of in static variables or the database, since this object a) has a well defined
 * lifetime, b) provides useful features for attaching UI elements etc.
 */

@ReportsCrashes(formKey = "",
formUri = "http://crashreports.example/remoting/androidacracrashreport.php")
public class GlobalState extends Application {

	/**
	 * These values live only as long as the process; they are lost when the app is killed.
	 */
	private Configuration config;
	private RemoteInfo remoteInfo;
	private StateMachine stateMachine;
	private UpdateService updateService;
	private Configuration.PhonebookState.PhonebookContact contact;
	private DataSourceMng.DataSourceBaseObject dataSourceBaseObject;
	private DataSourceMng.DataSourceBaseObject pushNewsDataSourceBaseObject;
	private MemImageCache imgCache;
	private RSSStream.Item streamItem;
	private boolean paypalInitDone = false;	// PayPal lib has been initialized.
	/**
	 * Public flag read and set by InterstitialMgr, so the interstitial shows at most once per
	 * process.
	 */
	public boolean interstitialAlreadyShown = false;

	public Configuration getConfiguration() {
		return config;
	}

	public void setConfiguration(Configuration config) {
		this.config = config;
	}

	public RemoteInfo getRemoteInfo() {
		return remoteInfo;
	}

	public void setRemoteInfo(RemoteInfo remoteInfo) {
		this.remoteInfo = remoteInfo;
	}

	public StateMachine getStateMachine() {
		return stateMachine;
	}

	public void setStateMachine(StateMachine stateMachine) {
		this.stateMachine = stateMachine;
	}

	public UpdateService getUpdateService() {
		return updateService;
	}

	public void setUpdateInfo(UpdateService serv) {
		this.updateService = serv;
	}

	public RSSStream.Item getStreamItem() {
		return streamItem;
	}

	public void setStreamItem(RSSStream.Item streamItem) {
		this.streamItem = streamItem;
	}

	public Configuration.PhonebookState.PhonebookContact getPhonebookContact() {
		return contact;
	}

	public void setPhonebookContact(Configuration.PhonebookState.PhonebookContact contact) {
		this.contact = contact;
	}

  /** Returns the data source item object and sets it to null. */
    public DataSourceMng.DataSourceBaseObject getDataSourceBaseObject() {
    	// One-shot handoff: reading clears the field, so a second read returns null until it is
    	// set again.
    	DataSourceMng.DataSourceBaseObject tmpDSObj = dataSourceBaseObject;
    	dataSourceBaseObject = null;
    	return tmpDSObj;
    	} // getDataSourceBaseObject().
        
    public void setDataSourceBaseObject(DataSourceMng.DataSourceBaseObject inDataSourceBaseObject) {
    	dataSourceBaseObject = inDataSourceBaseObject;
    	} // setDataSourceBaseObject().

    /** Returns the push news data source object and sets it to null. */
    public DataSourceMng.DataSourceBaseObject getPushNewsDataSourceBaseObject() {
    	// Same one-shot handoff as getDataSourceBaseObject(): the value can be read only once per
    	// set.
    	DataSourceMng.DataSourceBaseObject tmpDSObj = pushNewsDataSourceBaseObject;
    	pushNewsDataSourceBaseObject = null;
    	return tmpDSObj;
    	} // getPushNewsDataSourceBaseObject().
        
    public void setPushNewsDataSourceBaseObject(DataSourceMng.DataSourceBaseObject pushNewsDataSourceItem) {
    	pushNewsDataSourceBaseObject = pushNewsDataSourceItem;
    	} // setPushNewsDataSourceBaseObject().

    /** Returns true if the PayPal library has been initialied, false otherwise. */
    public boolean getPaypalInitialized() {
    	return paypalInitDone;
    	} // getPaypalInitialized().
        
    public void setPaypalInitialized(boolean inPaypalInitDone) {
    	this.paypalInitDone = inPaypalInitDone;
    	} // setPaypalInitialized().
        
    public MemImageCache getImageCache() {
    	return imgCache;
    	} // getImageCache().

    public void setImageCache(MemImageCache imgCache) {
		this.imgCache = imgCache;
    	} // setImageCache().

    /** Initializes the crash reporting. */ 
    @Override
    public void onCreate() {
        
         super.onCreate();

     
         // Crash reporting is initialised after super.onCreate(), before any activity runs, so
         // crashes from then on are reported. The build date is attached to each report.
         ACRA.init(this);
         // Custom data is added after init, since it goes through the error reporter that init
         // sets up.
         ACRA.getErrorReporter().putCustomData("packageBuildDate", Utils.getReadablePackageBuildDate(this));
    }        
    
}
