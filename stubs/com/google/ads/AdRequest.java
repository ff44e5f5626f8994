// Stand-in for the Google AdMob SDK's AdRequest (outside code, not served by any registry): an ad request with no
// options; the AdView stand-in sends it nowhere.
package com.google.ads;

public class AdRequest {
}
