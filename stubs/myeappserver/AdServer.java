// Stand-in for the Smartad ad server (http://adv.obrovia.com, an outside ad service): answers the wall settings request
// of com.obrovia.smartad.model.WallAds from its own settings (dataDir/wallsettings.properties) with a wall URL on
// itself, and serves that wall page (dataDir/wall.html if there, else a blank page).
package myeappserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Properties;

public class AdServer {
	public static void addTo(HttpServer server, final File dataDir) {
		server.createContext("/remoting/getwallsettings.php", ex -> {
			System.out.println("AdServer: " + ex.getRequestMethod() + " " + ex.getRequestURI());
			Properties s = MyeAppServer.properties(new File(dataDir, "wallsettings.properties"));
			String json = "{\"wallURL\":" + MyeAppServer.q("http://" + ex.getRequestHeaders().getFirst("Host") + "/remoting/showwall.php")
				+ ",\"wallDuration\":" + Integer.parseInt(s.getProperty("wallDuration", "5").trim())
				+ ",\"wallMinShowupPause\":" + Integer.parseInt(s.getProperty("wallMinShowupPause", "1").trim())
				+ ",\"bgColor\":" + MyeAppServer.q(s.getProperty("bgColor", "#F4F4F4"))
				+ ",\"textColor\":" + MyeAppServer.q(s.getProperty("textColor", "#000000")) + "}";
			MyeAppServer.send(ex, 200, "application/json; charset=UTF-8", MyeAppServer.bytes(json));
		});
		server.createContext("/remoting/showwall.php", ex -> {
			byte[] page = MyeAppServer.read(new File(dataDir, "wall.html"));
			MyeAppServer.send(ex, 200, "text/html; charset=UTF-8", page != null ? page : MyeAppServer.bytes("<html><body></body></html>"));
		});
	}
}
