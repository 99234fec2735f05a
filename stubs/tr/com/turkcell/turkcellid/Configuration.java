/*
 * Stand-in for the sign-in SDK's settings (the SDK is not served by any registry):
 * only the flag that the plug-in sets.
 */
package tr.com.turkcell.turkcellid;

public class Configuration {
	public static boolean PIXO_ADDED_PLATFORM_NATIVE = true;
}
