/*
 * Answers every license question the same way: with a fixed message, an error, or an empty config.
 */
package VelvaRix;

/**
 * A stand-in for the licensing service, which cannot be had here. It holds no licence and always
 * refuses: there is no key, setting or other way to make it answer otherwise.
 */
public class LicenseManager
{
	public static String getLicense()
	{
		return "No license is installed.";
	}

	public static String getSerialNumber(boolean[] trial, boolean[] expired, int[] daysLeft) throws ServiceException
	{
		// The out arrays are never written; the call always throws.
		throw new ServiceException("500", "No license is installed.");
	}

	public static LicenseConfig getConfig()
	{
		// A new empty config on each call.
		return new LicenseConfig();
	}
}
