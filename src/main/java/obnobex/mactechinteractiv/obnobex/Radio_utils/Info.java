package obnobex.mactechinteractiv.obnobex.Radio_utils;

/**
 * The station that the app plays. StationURL and GraphURL (the Graph server that fills the drawer
 * header) can be assigned, so that a run points them at another server, such as the stand-in in stubs/.
 */
public class Info {
    public static final String StationName = "Radio X";
    public static String StationURL = "http://stream.examplestation.example:8000/live";
    public static String GraphURL = "https://graph.facebook.com/";
}
