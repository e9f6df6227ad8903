/*
 * Checks BingAdsDriverInfo's info values, its entry lookup by table name, and that enabling FIPS
 * compliance sets UseFIPSCompliantAPI in GlobalSettings.
 */
package VelvaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BingAdsDriverInfoTest
{
	@Test
	public void infoValues()
	{
		assertEquals("Microsoft Ads", BingAdsDriverInfo.getInfoValue("datasource"));
		// These values are compared with their sources, not fixed text, because the node id and
		// the Java version vary between machines.
		assertEquals(NodeInfo.getNodeId(), BingAdsDriverInfo.getInfoValue("NodeId"));
		assertEquals(System.getProperty("java.version"), BingAdsDriverInfo.getInfoValue("Environment"));
		assertNotNull(BingAdsDriverInfo.getInfoValue("Location"));
		assertEquals("No license is installed.", BingAdsDriverInfo.getInfoValue("License"));
		assertNull(BingAdsDriverInfo.getInfoValue("SNO"));
		assertNull(BingAdsDriverInfo.getInfoValue("Unknown"));
	}

	@Test
	public void lookupEntry()
	{
		assertEquals("GetCampaignsByAccountId", BingAdsDriverInfo.lookupEntry("campaigns").getAttribute("soapAction"));
		assertEquals(18, BingAdsDriverInfo.lookupEntry("CampaignPerformanceReport").getColumns().size());
		// A table missing from the registry gives null rather than an error.
		assertNull(BingAdsDriverInfo.lookupEntry("Keywords"));
	}

	@Test
	public void fipsComplianceIsSetForTheProcess()
	{
		BingAdsDriverInfo.enableFipsCompliance();
		assertEquals("true", GlobalSettings.get("UseFIPSCompliantAPI"));
	}
}
