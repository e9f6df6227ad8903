/*
 * Checks that SqlStatement parses bracketed names, doubled quotes and IN lists. It also checks
 * that XmlRequestWriter turns paths into ordered, escaped elements under one envelope.
 */
package VelvaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The SQL parsing and the XML writing that every query rests on.
 */
public class RequestPartsTest
{
	@Test
	public void selectIsParsed() throws Exception
	{
		// The trailing semicolon and lower-case keywords are accepted, and brackets are removed
		// from column and table names.
		SelectStatement select = new SqlStatement("select distinct [Campaign Name], Id from [Campaigns] where [Name] = 'Bob''s' and Status IN ('Active', 'Paused');").getSelectStatement();
		Condition where = (Condition) select.getCriteria();

		assertTrue(select.isDistinct());
		assertEquals("Campaign Name", select.getColumns().get(0).getName());
		assertEquals("Campaigns", select.getTableName());
		assertEquals("Bob's", XmlUtils.getConditionValue(where, "name"));
		assertEquals(ColumnOperator.IN, where.next.operator);
		assertEquals("Active,Paused", where.next.value);
		assertNull(new SqlStatement("SELECT * FROM Campaigns").getSelectStatement().getCriteria());
	}

	@Test
	public void pathsBecomeElements()
	{
		XmlRequestWriter writer = new XmlRequestWriter(null);
		writer.addNamespace("xmlns:a1", "urn:a");
		// Setting index 1 first creates both a1:long siblings in index order, so the index 0 one
		// prints first even though it is set later.
		writer.setValue("A/a1:long[1]", "2");
		writer.setValue("A/a1:long", "1 < 2");
		writer.setValue("A/a1:long@i:nil", "false");
		// The header is set last but still precedes the body in the output.
		writer.setHeader("Token", "t");
		// Declaring the same prefix again leaves a single declaration.
		writer.addNamespace("xmlns:a1", "urn:a");

		assertEquals("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:a1=\"urn:a\"><s:Header><Token>t</Token></s:Header>"
				+ "<s:Body><A><a1:long i:nil=\"false\">1 &lt; 2</a1:long><a1:long>2</a1:long></A></s:Body></s:Envelope>", writer.toXml());
	}
}
