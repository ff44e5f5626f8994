/*
 * Serializable ad-wall settings with default values. The instance initializer replaces the default
 * server prefix in wallURL with the smartad.server system property when that property is set.
 */
package com.obrovia.smartad.model;

import java.io.Serializable;

public class RemoteAdsSettings implements Serializable {

        public String wallURL = "http://adv.obrovia.com/remoting/showwall.php";
        { wallURL = wallURL.replace("http://adv.obrovia.com", System.getProperty("smartad.server", "http://adv.obrovia.com")); }
        public int wallDuration = 5;
        public int wallMinShowupPause = 1;
        public String backgroundColor = "#F4F4F4";
        public String textColor = "#000000";

}
