/*
 * Turns a SELECT on a report table into SOAP requests for the Bing Ads reporting service, and
 * reshapes the rows that come back. buildRequest reads the selected columns and every column
 * definition into the field lists: required, filterable, minimum-select, percentage, exclusive and
 * real-name mappings. With the SubmitGenerateReport action it submits a report request and polls
 * until a download URL appears, then executes the download. With any other action it writes the
 * filter values as request elements and executes the request directly. postProcess then uses the
 * same lists to add mirrored values, strip percent signs and rebuild date columns, and commits the
 * row, so buildRequest must run before it on the same instance.
 */
package VelvaRix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class BingAdsReportQuery extends AbstractReportQuery implements QueryBuilder, QueryDescriptor
{
	/**
	 * Columns flagged OTHER:SELECTREQUIRED. writeColumns needs a value for each one, except
	 * AccountId and customerid, which are filled from connection state.
	 */
	private Vector<String>					requiredColumns	= new Vector<String>();
	/**
	 * Columns flagged other:filterable. writeColumns writes them only when the WHERE clause
	 * supplied a value.
	 */
	private Vector<String>					filterableColumns	= new Vector<String>();	
	/**
	 * Columns flagged OTHER:MINIMUMSELECT. writeReportRequest removes each selected one and
	 * appends the rest after the selected columns, and a summary marker empties the list.
	 */
	private Vector<String>					minimumSelectColumns	= new Vector<String>();
	/**
	 * Lowercase response column names whose values lose their "%" in postProcess.
	 */
	private Vector<String>					percentageColumns	= new Vector<String>();
	/**
	 * Slot 0 holds the lowercase OTHER:REPORTNAME of an aggregation column, which is its response
	 * header. Slot 1 holds the column's own lowercase name, and postProcess maps it to the same
	 * index as slot 0.
	 */
	private String[]						aggregationNames	= new String[2];
	/**
	 * Name/value pairs that postProcess puts into every response.
	 */
	private Vector<String[]>				extraParams		= new Vector<String[]>();
	/**
	 * Maps a lowercase date column name to its real name, with "/" turned into "_". postProcess
	 * uses that real name to find the _year, _month and _day parts of the column.
	 */
	private Hashtable<String, String>		realNames		= new Hashtable<String, String>();
	private ColumnList<SelectedColumn>				selectColumns		= null;

	/**
	 * Set for the first metric column that is not an exclusive metric. Any selected metric clears
	 * it, and writeReportRequest appends defaultMetric only if it is still set.
	 */
	private boolean							hasDefaultMetric	= false;
	private String							defaultMetric	= "";
	/**
	 * Set by the first selected aggregation column, so that a second aggregation column raises an
	 * error.
	 */
	private boolean							hasAggregation	= false;
	/**
	 * These two flags are set by writeScopeEntries and read by validateReportScopes.
	 */
	private boolean							hasAdGroupScope	= false;
	private boolean							hasCampaignScope	= false;
	private boolean							hasSummaryColumn	= false;
	/**
	 * Stays null until the first postProcess call, which fills it once and reuses it afterwards.
	 */
	private Vector<Integer>					percentageIndexes	= null;
	/**
	 * The two exclusive lists are used only to name the columns in the mutual-exclusion error.
	 */
	private Vector<String>					exclusiveAttributes	= new Vector<String>();	
	private Vector<String>					exclusiveMetrics	= new Vector<String>();

	/**
	 * Filter values from the WHERE clause, keyed by lowercase column name. writeScope also checks
	 * for the key with a "0" appended.
	 */
	private Hashtable<String, ColumnValue>	columnValues	= new Hashtable<String, ColumnValue>();

	/**
	 * The order of steps matters: the criteria are collected first, then the column definitions
	 * are scanned, and only then is XML written, because each writer reads the lists filled by the
	 * scans.
	 */
	@Override
	public void buildRequest(QueryContext context) throws ServiceException
	{
		initialize(context);

		String downloadUrl = "";

		// Only SELECT statements are accepted, and any other type fails before a request is built.
		if (statement.getType() != StatementType.SELECT)
			throw ErrorFactory.create("500", "The SQL statement '{0}' is not supported.", statement.getSql());

		selectColumns = statement.getSelectClause().getColumns();
		valueCollector.setReportType(XmlUtils.findReportType(connection, tableName, true));

		SelectStatement selectStatement = statement.getSelectStatement();

		// Without a WHERE clause the collector stays empty, so no filter, scope or date values
		// come from the query.
		if (selectStatement.getCriteria() != null)
			valueCollector.collect(selectStatement.getCriteria(), new ArrayList<ColumnValue>(), false);

		// The endpoint is looked up by the lowercase table name.
		String url = serviceUrls.get(selectStatement.getTableName().toLowerCase());

		columnValues = valueCollector.getValues();

		String repeatElementXPath = context.getProperty("repeatElementXPath");
		String soapAction = context.getProperty("soapAction");				
		int summaryIndex = 0;

		// Reset on every call, so a marker seen by an earlier query does not carry over.
		hasSummaryColumn = false;

		// Walks the selected columns up to the first summary marker. A date column that is neither
		// a date filter nor an aggregation is mapped to its real name, so OTHER:REALNAME
		// "Row/Date" becomes "row_date".
		for (SelectedColumn selectColumn : selectColumns)
		{
			if (selectColumn instanceof SummaryMarker)
			{
				hasSummaryColumn = true;
				summaryIndex = 1;
				// summaryIndex 1 lets the next loop map every plain date column, selected or not.
				break;
			}

			String selectedColumnName = selectColumn.getName();
			ColumnDefinition colDef = columns.getByName(selectedColumnName);

			boolean isDimensionColumn = colDef.getType() == Types.DATE && !DriverUtils.toBoolean(colDef.getAttribute("OTHER:ISDATEFILTER"), false);

			if (isDimensionColumn && !DriverUtils.toBoolean(colDef.getAttribute("OTHER:ISAGGREGATION"), false))
			{
				String realName = colDef.getAttribute("OTHER:REALNAME") == null ? colDef.getName() : colDef.getAttribute("OTHER:REALNAME");
				realNames.put(colDef.getName().toLowerCase(), DriverUtils.replace(realName.toLowerCase(), "/", "_"));
			}
		}

		// Scans every column definition, not just the selected ones, because the required,
		// minimum-select and default-metric rules apply to the whole table.
		for (ColumnDefinition colDef : columns.getAll())
		{
			String colName = colDef.getName();

			// With a summary marker, every DATE column that is neither an aggregation nor a
			// date filter is mapped. A missing OTHER:REALNAME maps to an empty name, and
			// postProcess then falls back to the key itself.
			if (colDef.getType() == Types.DATE && !DriverUtils.toBoolean(colDef.getAttribute("OTHER:ISAGGREGATION"), false) && !DriverUtils.toBoolean(colDef.getAttribute("OTHER:ISDATEFILTER"), false) && summaryIndex != 0)
			{
				String realName = colDef.getAttribute("OTHER:REALNAME") == null ? "" : colDef.getAttribute("OTHER:REALNAME");
				realNames.put(colName.toLowerCase(), DriverUtils.replace(realName, "/", "_"));
			}

			String realColName = colDef.getAttribute("OTHER:REALNAME");
			String selectRequired = colDef.getAttribute("OTHER:SELECTREQUIRED");
			String minimumSelect = colDef.getAttribute("OTHER:MINIMUMSELECT");
			boolean isPercentageColumn = DriverUtils.toBoolean(colDef.getAttribute("OTHER:ISPERCENTAGE"), false);
			boolean isMetric = DriverUtils.toBoolean(colDef.getAttribute("OTHER:ISMETRIC"), false);
			boolean isExclusiveAttr = DriverUtils.toBoolean(colDef.getAttribute("OTHER:EXCLUSIVEATTR"), false);
			boolean isExclusiveMetr = DriverUtils.toBoolean(colDef.getAttribute("OTHER:EXCLUSIVEMETR"), false);
			

			if (isExclusiveAttr)
				exclusiveAttributes.add(colName);

			if (isExclusiveMetr)
				exclusiveMetrics.add(colName);

			// Only the first qualifying metric in definition order becomes the default.
			if (!hasDefaultMetric && isMetric && !isExclusiveMetr)
			{
				hasDefaultMetric = true;
				defaultMetric = colName;
			}

			collectMirroredColumns();

			// Pairs the response XPath of the real name with the column name shown to the caller.
			if (!DriverUtils.isEmpty(realColName))
			{
				requestParams.put("internalnames#", repeatElementXPath + realColName);
				requestParams.put("columnnames#", colName);
			}

			if (!DriverUtils.isEmpty(selectRequired))
				requiredColumns.add(colName);

			if (!DriverUtils.isEmpty(minimumSelect))
			{
				// Clears the default metric found so far, but a later metric column in the scan
				// can set it again.
				if (isMetric)
					hasDefaultMetric = false;

				minimumSelectColumns.add(colName);
			}
			
			if (DriverUtils.toBoolean(colDef.getAttribute("other:filterable"), false))
				filterableColumns.add(colName);				

			if (isPercentageColumn)
			{
				// With a summary marker, percentage columns are recorded under their report name.
				// Without one, writeReportRequest records the selected percentage columns instead.
				if (hasSummaryColumn)
				{
					String reportName = DriverUtils.isEmpty(colDef.getAttribute("OTHER:REPORTNAME")) ? colName : colDef.getAttribute("OTHER:REPORTNAME");								
					percentageColumns.add(reportName.toLowerCase());
				}					
			}
		}

		// Resolved before either path: the download path uses these ids in the scope, and the
		// direct path mirrors the first one.
		accountIds = resolveAccountIds();

		if (soapAction.equals("SubmitGenerateReport"))
		{
			writeReportRequest(XmlUtils.findReportType(connection, statement.getSelectStatement().getTableName(), true));
			// The ReportRequestId from the submit response becomes the poll body. writePollRequest
			// replaces the writer, so the XML read next is the poll request, not the submit
			// request.
			writePollRequest(sendRequest(url, repeatElementXPath, writer.toXml(), soapAction, true)[0].get("ReportRequestId"));

			String xml = writer.toXml();
			// Timeout is in seconds and each Pending poll adds 5. With the default 60, twelve
			// Pending polls bring elapsed to 60, the loop ends, and the timeout error follows.
			int timeout = settings.getInt("Timeout", 60);
			int elapsed = 0;

			// Poll every five seconds until the report has a download URL; a timeout of 0 waits forever
			while (elapsed < timeout || timeout == 0)
			{
				ReportResponse reportResponse = sendRequest(url, "/s:Envelope/s:Body/PollGenerateReportResponse/ReportRequestStatus/", xml, "PollGenerateReport", true)[0];

				downloadUrl = reportResponse.get("ReportDownloadUrl");

				String status = reportResponse.get("Status");

				if (DriverUtils.isEmpty(downloadUrl))
				{
					// Pending waits 5000 ms, Error raises an error, and any other status with no
					// URL ends the call without a download.
					if (DriverUtils.equalsIgnoreCase(status, "Pending"))
					{
						elapsed += 5;
						DriverUtils.waitFor(new Object(), 5000);
					}
					else if (DriverUtils.equalsIgnoreCase(status, "Error"))
						throw new ServiceException("500", "BingAds server not responding. Please try selecting fewer columns in your query.");
					else
						return;
				}
				else
					break;
			}

			if (DriverUtils.isEmpty(downloadUrl))
				throw new ServiceException("500", "The request operation timed out. Try setting a higher Timeout in the connection.");
			else
			{
				// The download runs with a copy of requestParams plus the URL and a download flag,
				// and this query is passed as the handler for its rows.
				ReportResponse reportResponse = connection.createParams();

				DriverUtils.copyParams(requestParams, reportResponse, false);

				reportResponse.put("url", downloadUrl);
				reportResponse.put("download", "true");
				connection.execute(new SoapRequest(settings), reportResponse, this);
			}
		}
		else
		{
			// Filter values go under the element named after the action plus "Request/".
			writeColumns(soapAction + "Request/");
			configureService(context.getProperty("service"), DriverUtils.toBoolean(context.getProperty("hasArrayRequired"), false));
			// The first resolved account id is mirrored into every response of the direct request.
			extraParams.add(new String[] {"accountid", accountIds[0]});
			requestParams.put("postData", writer.toXml());
			requestParams.put("soapAction", soapAction);
			requestParams.put("url", url);
			requestParams.put("repeatElementXPath", repeatElementXPath);

			requestParams.put("requestType", "GET");

			connection.execute(new SoapRequest(settings), requestParams, this);			
		}
	}

	/**
	 * For each collected filter whose column has OTHER:MIRRORTOOUTPUT, adds the pair (column name,
	 * filter value) to extraParams so the value reaches the rows. A value with no column
	 * definition is skipped.
	 */
	private void collectMirroredColumns() throws ServiceException
	{
		for (Enumeration<String> en = columnValues.keys(); en.hasMoreElements(); )
		{
			String key = en.nextElement();
			ColumnValue columnValue = columnValues.get(key);
			ColumnDefinition columnDefinition = columnValue.getColumn();
			
			if (columnDefinition != null && DriverUtils.toBoolean(columnDefinition.getAttribute("OTHER:MIRRORTOOUTPUT"), false))
				extraParams.add(new String[] {columnDefinition.getName(), columnValue.getValue()});
		}
	}

	/**
	 * Writes the whole submit body: fixed options (CSV, English, column headers kept, report
	 * header and footer left out), the column list, the aggregation, the scope and the time range.
	 */
	private void writeReportRequest(ReportType reportType) throws ServiceException
	{
		// For a report type named Foo, each column goes into an element named FooColumn, indexed
		// as [n] from the second one on.
		String colXPath = "SubmitGenerateReportRequest/ReportRequest/Columns/" + reportType.getName() + "Column";
		// Stays "Summary" unless an aggregation column is selected. Under Summary, TimePeriod is
		// neither listed by the marker nor appended at the end.
		String aggColumn = "Summary";
		writer.setValue("SubmitGenerateReportRequest/ReportRequest@i:nil", "false");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest@i:type", reportType.getName() + "Request");

		writer.addNamespace("xmlns:i", "http://www.w3.org/2001/XMLSchema-instance");
		writer.addNamespace("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
		writer.addNamespace("xmlns", "https://bingads.microsoft.com/Reporting/v13");

		writeSoapHeader(true);

		writer.setValue("SubmitGenerateReportRequest/ReportRequest/ExcludeColumnHeaders", "false");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/ExcludeColumnHeaders@i:nil", "false");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/ExcludeReportFooter", "true");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/ExcludeReportFooter@i:nil", "false");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/ExcludeReportHeader", "true");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/ExcludeReportHeader@i:nil", "false");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/Format", "Csv");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/Format@i:nil", "false");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/Language", "English");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/Language@i:nil", "false");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/ReportName", "BingAds Report");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/ReportName@i:nil", "false");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/ReturnOnlyCompleteData", "false");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/ReturnOnlyCompleteData@i:nil", "false");

		writer.setValue("SubmitGenerateReportRequest/ReportRequest/Aggregation@i:nil", "false");
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/Columns@i:nil", "false");
		
		// counter numbers the column elements for explicitly selected columns. The two flags
		// record whether an exclusive attribute and an exclusive metric have been seen.
		int counter = 0; 
		int exclusiveAttrFlag = 0;
		int exclusiveMetrFlag = 0;

		for (int j = 0; j < selectColumns.size(); j++)
		{
			// A summary marker lists every eligible definition itself, so the minimum-select
			// columns and the default metric are dropped.
			if (selectColumns.get(j) instanceof SummaryMarker)
			{
				minimumSelectColumns = new Vector<String>();
				hasDefaultMetric = false;
				int orderedCounter = 0;

				for (int i = 0; i < columns.getAll().length; i++)
				{
					ColumnDefinition colDef = columns.getAt(i);
					String columnName = colDef.getName();
					String reportName = colDef.getAttribute("OTHER:REPORTNAME");

					if (!DriverUtils.isEmpty(reportName))
					{
						aggregationNames[0] = reportName.toLowerCase();
						aggregationNames[1] = columnName.toLowerCase();
					}
					
					boolean isExclusiveAttr = DriverUtils.toBoolean(colDef.getAttribute("OTHER:EXCLUSIVEATTR"), false);
					boolean isExclusiveMetr = DriverUtils.toBoolean(colDef.getAttribute("OTHER:EXCLUSIVEMETR"), false);
					
					if(isExclusiveAttr){
						exclusiveAttrFlag = 1;
					}
					
					// Once an exclusive attribute appears in definition order, the exclusive
					// metrics after it are left out of the list.
					if(exclusiveAttrFlag == 1){
						if(isExclusiveMetr){
							continue;
						}
					}
						

					boolean isPseudoColumn = DriverUtils.toBoolean(colDef.getAttribute("ISPSEUDOCOLUMN"), false);
					boolean isAgg = DriverUtils.toBoolean(colDef.getAttribute("OTHER:ISAGGREGATION"), false);
					// The first definition gets the unindexed path, and orderedCounter counts only
					// the columns actually written. If definition 0 is skipped, the next written
					// column gets "[0]".
					String prefixColumn = (i > 0) ? colXPath + "[" + orderedCounter + "]" : colXPath;

					// Pseudo columns and aggregation columns are never listed. TimePeriod is
					// skipped while the aggregation is still Summary.
					if (!isPseudoColumn && !isAgg && !(aggColumn.toLowerCase().equals("summary") && columnName.toLowerCase().equals("timeperiod")))
					{
						String colSelectXPath = DriverUtils.isEmpty(colDef.getAttribute("OTHER:SELECTXPATH")) ? prefixColumn : colDef.getAttribute("OTHER:SELECTXPATH");
						writer.setValue(colSelectXPath, columnName);
						orderedCounter++;
					}
				}
			}
			else
			{
				String columnValueName = selectColumns.get(j).getName();
				ColumnDefinition colDef = columns.getByName(columnValueName);
				String columnName = colDef.getName();
				// A selected column is already listed, so it must not be appended again as a
				// minimum-select column.
				minimumSelectColumns.remove(columnName);
							
				boolean isExclusiveAttr = DriverUtils.toBoolean(colDef.getAttribute("OTHER:EXCLUSIVEATTR"), false);
				boolean isExclusiveMetr = DriverUtils.toBoolean(colDef.getAttribute("OTHER:EXCLUSIVEMETR"), false);
				
								
				if(isExclusiveAttr){
						exclusiveAttrFlag = 1;
				}
				
				if(isExclusiveMetr)
					exclusiveMetrFlag = 1;
				

				boolean isPercentageColumn = DriverUtils.toBoolean(colDef.getAttribute("OTHER:ISPERCENTAGE"), false);

				if (DriverUtils.toBoolean(colDef.getAttribute("OTHER:ISMETRIC"), false))
					hasDefaultMetric = false;
				
				if (isPercentageColumn)
				{
					if (!hasSummaryColumn)
					{							
						// Without a marker, the lowercase column name is used, and contains()
						// keeps each name to a single entry.
						if(!percentageColumns.contains(columnName.toLowerCase()))
							percentageColumns.add(columnName.toLowerCase());
					}						
				}

				// An aggregation column fills the Aggregation element rather than a column
				// element.
				if (DriverUtils.toBoolean(colDef.getAttribute("OTHER:ISAGGREGATION"), false))
				{
					if (hasAggregation)
						throw new ServiceException("500", "You cannot select multiple aggregations.");

					String reportName = colDef.getAttribute("OTHER:REPORTNAME");

					if (!DriverUtils.isEmpty(reportName))
					{
						aggregationNames[0] = reportName.toLowerCase();
						aggregationNames[1] = columnName.toLowerCase();
					}

					aggColumn = columnName;
					hasAggregation = true;
				}
				else
				{
					// For selecting A, B and C, A gets the bare path and B and C get [1] and [2].
					// If A is an aggregation, counter is still 0, so B gets [0].
					String prefixColumn = (j > 0) ? colXPath + "[" + counter + "]" : colXPath;
					writer.setValue(prefixColumn, columnName);
					counter++;
				}
			}
			
			// Checked after each selected column, so the error is raised as soon as both kinds
			// have been seen.
			if(exclusiveAttrFlag == 1 && exclusiveMetrFlag == 1){
				throw ErrorFactory.create("", "Some attributes and impression share performance statistics columns are mutually exclusive when retrieving data from the [{2}] table. Attributes: [{0}], Metrics: [{1}]",
						joinNames(exclusiveAttributes), joinNames(exclusiveMetrics), tableName);	
			}

		}

		// Leftover minimum-select columns continue the numbering after the selected columns.
		if (minimumSelectColumns.size() > 0)
		{
			for (String minSelColumn : minimumSelectColumns)
			{
				String prefixColumn = colXPath + "[" + counter + "]";
				writer.setValue(prefixColumn, minSelColumn);
				counter++;
			}				
		}

		if (hasDefaultMetric)
		{
			String prefixColumn = colXPath + "[" + counter + "]";
			writer.setValue(prefixColumn, defaultMetric);
			counter++;
		}
		
		// Any aggregation other than Summary, compared ignoring case, also requests TimePeriod.
		if (!aggColumn.toLowerCase().equals("summary"))
		{
			String prefixColumn = colXPath + "[" + counter + "]";
			writer.setValue(prefixColumn, "TimePeriod");
		}			

		writer.setValue("SubmitGenerateReportRequest/ReportRequest/Aggregation", aggColumn);
		writer.setValue("SubmitGenerateReportRequest/ReportRequest/Filter@i:nil", "true");

		writeScope(writer);

		writer.setValue("SubmitGenerateReportRequest/ReportRequest/Time@i:nil", "false");

		// DatePreset wins. StartDate and EndDate are used only when both are set.
		ReportOptions reportOptions = statement.getSelectStatement().getCriteria();

		String datePreset = XmlUtils.getConditionValue((Condition) reportOptions, "DatePreset");

		if (!DriverUtils.isEmpty(datePreset))
		{
			writer.setValue("SubmitGenerateReportRequest/ReportRequest/Time/PredefinedTime", datePreset);
			writer.setValue("SubmitGenerateReportRequest/ReportRequest/Time/PredefinedTime@i:nil", "false");
		}
		else
		{
			String endDate = XmlUtils.getConditionValue((Condition) reportOptions, "EndDate");
			String startDate = XmlUtils.getConditionValue((Condition) reportOptions, "StartDate");

			if (!DriverUtils.isEmpty(endDate) && !DriverUtils.isEmpty(startDate))
			{
				writer.setValue("SubmitGenerateReportRequest/ReportRequest/Time/CustomDateRangeEnd@i:nil", "false");
				writer.setValue("SubmitGenerateReportRequest/ReportRequest/Time/CustomDateRangeStart@i:nil", "false");

				// Walks all collected values. Custom date filters become Day, Month and Year
				// children under their OTHER:SELECTXPATH, and scope columns are written as plain
				// text at that path.
				for (Enumeration<String> en = valueCollector.getValues().keys(); en.hasMoreElements();)
				{
					String filterKey = en.nextElement();
					ColumnValue timeFilterValue = valueCollector.getValues().get(filterKey);
					ColumnDefinition timeFilterColumn = timeFilterValue.getColumn();
					String timeFilterText = timeFilterValue.getValue();
					String placeXPath = timeFilterColumn.getAttribute("OTHER:SELECTXPATH");
					
					if (DriverUtils.toBoolean(timeFilterColumn.getAttribute("OTHER:CUSTOMDATEFILTER"), false))
					{
						DateValue dateVal = DateValue.parse(timeFilterText);

						writer.setValue("SubmitGenerateReportRequest/ReportRequest/" + placeXPath + "/Day", dateVal.getDay()+"");
						writer.setValue("SubmitGenerateReportRequest/ReportRequest/" + placeXPath + "/Month", dateVal.getMonth()+"");
						writer.setValue("SubmitGenerateReportRequest/ReportRequest/" + placeXPath + "/Year", dateVal.getYear()+"");
					}
					else if (DriverUtils.toBoolean(timeFilterColumn.getAttribute("OTHER:ISSCOPE"), false))
					{
						if (DriverUtils.toBoolean(timeFilterColumn.getAttribute("OTHER:ISARRAY"), false))
							writer.setValue("SubmitGenerateReportRequest/ReportRequest/Scope@xmlns:arr", "http://schemas.microsoft.com/2003/10/Serialization/Arrays");

						writer.setValue("SubmitGenerateReportRequest/ReportRequest/" + placeXPath, timeFilterText);
					}
				}
			}
			else
			{
				// With no preset and no complete date range, the time range falls back to
				// LastMonth when SCOPEREQUIRED is set, otherwise ThisYear.
				boolean scopeRequired = DriverUtils.toBoolean(connection.getProperty("SCOPEREQUIRED"), false);		
				
				if(scopeRequired){
					writer.setValue("SubmitGenerateReportRequest/ReportRequest/Time/PredefinedTime", "LastMonth");
				}
				else{
					writer.setValue("SubmitGenerateReportRequest/ReportRequest/Time/PredefinedTime", "ThisYear");					
				}
			}
		}
	}

	/**
	 * Writes the account scope only when SCOPEREQUIRED is set. It uses the first source that
	 * applies: a single AccountId filter, indexed AccountId values, the ReportScopes property, or
	 * the resolved account ids.
	 */
	private void writeScope(XmlRequestWriter w) throws ServiceException
	{
		boolean scopeRequired = DriverUtils.toBoolean(connection.getProperty("SCOPEREQUIRED"), false);
		
		if(scopeRequired){
			w.setValue("SubmitGenerateReportRequest/ReportRequest/Scope@i:nil", "false");
			w.setValue("SubmitGenerateReportRequest/ReportRequest/Scope@xmlns:a1", "http://schemas.microsoft.com/2003/10/Serialization/Arrays");
			
			if (columnValues.containsKey("AccountId".toLowerCase()))
			{
				w.setValue("SubmitGenerateReportRequest/ReportRequest/Scope/AccountIds/a1:long[0]", columnValues.get("AccountId".toLowerCase()).getValue());
			}
			else if (columnValues.containsKey("AccountId".toLowerCase()+0))
			{
				accountIds = extractAccountIds(columnValues);
				
				for (int i = 0; i < accountIds.length; i++)
					w.setValue("SubmitGenerateReportRequest/ReportRequest/Scope/AccountIds/a1:long[" + i + "]", accountIds[i]);				
			}
			else if (!DriverUtils.isEmpty(reportScopes))
				parseReportScopes();
			else
			{
				for (int i = 0; i < accountIds.length; i++)
					w.setValue("SubmitGenerateReportRequest/ReportRequest/Scope/AccountIds/a1:long[" + i + "]", accountIds[i]);			
			}		
		}	
	}

	/**
	 * Any failure while parsing or writing the entries becomes one generic error. Validation runs
	 * afterwards, once all entries have set the scope flags.
	 */
	private void parseReportScopes() throws ServiceException
	{
		try
		{
			ScopeParser scopeParser = new ScopeParser(reportScopes);
			scopeParser.setSeparator(';');

			writeScopeEntries(scopeParser);
		}
		catch (Exception e)
		{
			throw new ServiceException("500", "Couldn\'t parse ReportScopes connection property. Make sure it is formatted as explained in its documentation.");
		}

		validateReportScopes();
	}

	/**
	 * && binds before ||, so the error needs a campaign or ad group scope to be in use and to be
	 * named in the view's unsupported list.
	 */
	private void validateReportScopes() throws ServiceException
	{
		if (!DriverUtils.isEmpty(viewDefinition.getAttribute("other:unsupportedReportScopes")))
		{
			String unsupportedScopes = viewDefinition.getAttribute("other:unsupportedReportScopes");

			if (hasAdGroupScope && DriverUtils.containsText(unsupportedScopes, "adgroups", true) || hasCampaignScope && DriverUtils.containsText(unsupportedScopes, "campaigns", true))
				throw new ServiceException("500", viewDefinition.getName() + " view doesn't support the " + unsupportedScopes + " report scope(s).");
		}
	}

	// Writes one parsed scope entry, then recurses until the parser has no more entries
	private void writeScopeEntries(ScopeParser scopeParser) throws Exception
	{
		ReportScope entry = scopeParser.next();

		if (entry == null)
			return;

		int scopeCount = 0;
		// An entry value is a comma-separated list of ids, and an entry with any other name writes
		// nothing.
		String[] scopeEntries = DriverUtils.split(entry.value, ",");

		if (DriverUtils.equalsIgnoreCase(entry.name, "Accounts"))
		{
			// At most 1000 account ids are written, and the rest are dropped.
			for (String scopeId : scopeEntries)
			{
				if (scopeCount >= 1000)
					break;

				writer.setValue("SubmitGenerateReportRequest/ReportRequest/Scope/AccountIds/a1:long[" + scopeCount + "]", scopeId);
				scopeCount++;
			}
		}
		else if (DriverUtils.equalsIgnoreCase(entry.name, "Campaigns"))
		{
			for (String scopeEntry : scopeEntries)
			{
				if (scopeCount >= 300)
					break;

				// A campaign item is "campaignId:accountId", so "12:34" writes CampaignId 12 and
				// AccountId 34. At most 300 items are written.
				String[] entrySplit = DriverUtils.split(scopeEntry, ":");

				writer.setValue("SubmitGenerateReportRequest/ReportRequest/Scope/Campaigns/CampaignReportScope[" + scopeCount + "]/AccountId", entrySplit[1]);
				writer.setValue("SubmitGenerateReportRequest/ReportRequest/Scope/Campaigns/CampaignReportScope[" + scopeCount + "]/CampaignId", entrySplit[0]);

				scopeCount++;
			}

			hasCampaignScope = true;
		}
		else if (DriverUtils.equalsIgnoreCase(entry.name, "AdGroups"))
		{
			for (String scopeEntry : scopeEntries)
			{
				if (scopeCount >= 300)
					break;

				// An ad group item is "adGroupId:campaignId:accountId", read right to left into
				// AccountId, CampaignId and AdGroupId. At most 300 items are written.
				String[] entrySplit = DriverUtils.split(scopeEntry, ":");

				writer.setValue("SubmitGenerateReportRequest/ReportRequest/Scope/AdGroups/AdGroupReportScope[" + scopeCount + "]/AccountId", entrySplit[2]);
				writer.setValue("SubmitGenerateReportRequest/ReportRequest/Scope/AdGroups/AdGroupReportScope[" + scopeCount + "]/CampaignId", entrySplit[1]);
				writer.setValue("SubmitGenerateReportRequest/ReportRequest/Scope/AdGroups/AdGroupReportScope[" + scopeCount + "]/AdGroupId", entrySplit[0]);

				scopeCount++;
			}

			hasAdGroupScope = true;
		}


		// The recursion goes one level deeper per entry and stops when next() returns null.
		writeScopeEntries(scopeParser);
	}

	/**
	 * Starts a new writer, so the submit XML is no longer reachable through writer after this
	 * call.
	 */
	private void writePollRequest(String id) throws ServiceException
	{
		writer = new XmlRequestWriter(connection);
		writer.addNamespace("xmlns:i", "http://www.w3.org/2001/XMLSchema-instance");
		writer.addNamespace("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");
		writer.addNamespace("xmlns", "https://bingads.microsoft.com/Reporting/v13");

		writeSoapHeader(true);

		writer.setValue("PollGenerateReportRequest@xmlns", "https://bingads.microsoft.com/Reporting/v13");
		writer.setValue("PollGenerateReportRequest/ReportRequestId", id);
		writer.setValue("PollGenerateReportRequest/ReportRequestId@i:nil", "false");
	}	

	/**
	 * Required columns are handled first, then filterable columns that have values. The result is
	 * sorted by OTHER:POSTDATAORDER and written in that order, with every element name prefixed
	 * "v13:".
	 */
	private void writeColumns(String xPath) throws ServiceException
	{
		ArrayList<OrderedColumn> orderedColumns = new ArrayList<OrderedColumn>();
		String xPathNs = "v13:" + xPath;

		for (String reqColumnName : requiredColumns)
		{
			// A required AccountId with no filter value uses the first resolved id, caches all ids
			// under AccountId and mirrors the chosen id to the output.
			if (DriverUtils.equalsIgnoreCase(reqColumnName, "AccountId".toLowerCase()) && !columnValues.containsKey("AccountId".toLowerCase()))
			{
				writer.setValue(xPathNs + "v13:" + reqColumnName, accountIds[0]);
				XmlUtils.putValues(XmlUtils.getCache(connection), "AccountId", accountIds);
				extraParams.add(new String[] {reqColumnName, accountIds[0]});
			}
			else if (DriverUtils.equalsIgnoreCase(reqColumnName, "customerid"))
			{
				// customerid must come from the connection, because a filter value for it is not
				// consulted here.
				if (DriverUtils.isEmpty(customerId))
					throw ErrorFactory.create("500", "A value for the following column/columns [{0}] is required to retrieve data from the [{1}] table", reqColumnName, tableName);

				writer.setValue(xPathNs + "v13:" + reqColumnName, customerId);
				extraParams.add(new String[] {reqColumnName, customerId});
			}
			else if (columnValues.containsKey(reqColumnName.toLowerCase()))
			{
				ColumnDefinition colDef = columns.getByName(reqColumnName);
				orderedColumns.add(new OrderedColumn(reqColumnName, DriverUtils.parseInt(colDef.getAttribute("OTHER:POSTDATAORDER"), 0)));
			}
			else
				throw ErrorFactory.create("500", "A value for the following column/columns [{0}] is required to retrieve data from the [{1}] table", joinNames(requiredColumns), tableName);
		}

		for (String filtColumnName : filterableColumns)
		{
			if (columnValues.containsKey(filtColumnName.toLowerCase()))
			{
				ColumnDefinition colDef = columns.getByName(filtColumnName);
				orderedColumns.add(new OrderedColumn(filtColumnName, DriverUtils.parseInt(colDef.getAttribute("OTHER:POSTDATAORDER"), 0)));
			}
		}

		// Ascending by order, and a column without OTHER:POSTDATAORDER counts as 0, so it sorts
		// first.
		DriverUtils.sort(orderedColumns, new OrderComparator());

		for (OrderedColumn orderedColumn : orderedColumns)
		{
			writeColumnValue(xPathNs, orderedColumn.name, writer, columnValues.get(orderedColumn.name.toLowerCase()));
		}
	}

	/**
	 * If other:replicateForEach names a column filtered with IN, returns how many comma-separated
	 * values that filter has, so "1,2,3" gives 3. Otherwise returns 1.
	 */
	private int countReplicatedValues(ColumnDefinition colDef)
	{
		String replicatingColumn = colDef.getAttribute("other:replicateForEach");

		if (!DriverUtils.isEmpty(replicatingColumn))
		{
			ColumnValue replicatingValue = columnValues.get(replicatingColumn.toLowerCase());

			if (replicatingValue != null && replicatingValue.getOperator() == ColumnOperator.IN)
			{
				String replicatingText = DriverUtils.defaultIfNull(replicatingValue.getValue(), "");
				return DriverUtils.split(replicatingText, ",").length;
			}
		}

		return 1;
	}

	/**
	 * Writes one value in one of three shapes: array items, a Day/Month/Year date, or a single
	 * value repeated once per replicated value. OTHER:SELECTXPATH, when present, replaces the
	 * element name.
	 */
	private void writeColumnValue(String xPathNs, String name, XmlRequestWriter w, ColumnValue columnValue) throws ServiceException
	{
		ColumnDefinition colDef = columnValue.getColumn();
		boolean isArray = DriverUtils.toBoolean(colDef.getAttribute("OTHER:ISARRAY"), false);
		boolean isDateFilter = DriverUtils.toBoolean(colDef.getAttribute("OTHER:ISDATEFILTER"), false);
		String dValue = columnValue.getValue();
		String columnName;

		if (!DriverUtils.isEmpty(colDef.getAttribute("OTHER:SELECTXPATH")))
			columnName = colDef.getAttribute("OTHER:SELECTXPATH");
		else
			columnName = name;

		if (isArray)
		{
			String[] values = DriverUtils.split(dValue, ",");

			// Empty items are skipped but keep their position, so "5,,7" writes indexes 0 and 2.
			for (int i = 0; i < values.length; i++)
			{
				if (!DriverUtils.isEmpty(values[i]))
					w.setValue(xPathNs + "v13:" + DriverUtils.insertIndex(columnName, DriverUtils.toText(i)), values[i]);
			}
		}
		else if (isDateFilter)
		{
		    DateValue dv = DriverUtils.parseDate(dValue, new DateValue());

			w.setValue(xPathNs + "v13:" + columnName + "/v13:Day", DriverUtils.toText(dv.getDay()));
			w.setValue(xPathNs + "v13:" + columnName + "/v13:Month", DriverUtils.toText(dv.getMonth()));
			w.setValue(xPathNs + "v13:" + columnName + "/v13:Year", DriverUtils.toText(dv.getYear()));
		}
		else
		{
			// Each copy gets its own index from insertIndex, from 0 to numReplicates - 1.
			int numReplicates = countReplicatedValues(colDef);

			for (int i = 0; i < numReplicates; i++)
			{
				w.setValue(xPathNs + "v13:" + DriverUtils.insertIndex(columnName, DriverUtils.toText(i)), dValue);
			}
		}
	}

	/**
	 * Mirrored pairs are added first, then the percentage and aggregation indexes are resolved
	 * once, then the row is edited in place and committed.
	 */
	@Override
	public void postProcess(ReportResponse response) throws ServiceException
	{
		for (int i = 0; i < extraParams.size(); i++)
			response.put(extraParams.get(i)[0], extraParams.get(i)[1]);

		HashMap<String, Integer> columnIndexes = response.getColumnIndexes();
		Vector<String> row = response.getRow();

		if (percentageIndexes == null)
		{
			percentageIndexes = new Vector<Integer>();

			for (String columnName : percentageColumns)
			{
				if (columnIndexes.containsKey(columnName))
					percentageIndexes.add(columnIndexes.get(columnName));
			}

			// Lets the aggregation column be found under its own name as well as under its report
			// header.
			if (!DriverUtils.isEmpty(aggregationNames[0]) && columnIndexes.containsKey(aggregationNames[0]))
				columnIndexes.put(aggregationNames[1], columnIndexes.get(aggregationNames[0]));
		}

		for (Integer i : percentageIndexes)
		{
			String value = row.get(i);

			// A value such as "12.5%" becomes "12.5". Empty values are left as they are.
			if (!DriverUtils.isEmpty(value))
				row.set(i, DriverUtils.replace(value, "%", ""));
		}

		for (Enumeration<String> en = realNames.keys(); en.hasMoreElements();)
		{
			String key = en.nextElement();

			if (columnIndexes.containsKey(key))
			{
				int index = columnIndexes.get(key);
				String realNameColumn = realNames.get(key);
				// An empty mapping falls back to the column name itself. If the _year part is
				// present, _month and _day are read from the same prefix.
				String realName = DriverUtils.isEmpty(realNameColumn) ? key : realNameColumn;

				// Date columns are rebuilt from their separate year, month and day parts
				if (columnIndexes.containsKey(realName.toLowerCase() + "_year"))
				{
					String year = row.get(columnIndexes.get(realName.toLowerCase() + "_year"));					
					String month = row.get(columnIndexes.get(realName.toLowerCase() + "_month"));
					String day = row.get(columnIndexes.get(realName.toLowerCase() + "_day"));

					row.set(index, year + "-" + month + "-" + day);
				}
				else
					row.set(index, null);
			}
		}

		// Commits only after all edits, so the committed row carries the stripped and rebuilt
		// values.
		connection.commitRow();
	}

	@Override
	public String getReportName()
	{
		return "";
	}

	/**
	 * Joins with commas and adds none after an element equal to the last one, so [A, B] gives
	 * "A,B".
	 */
	private String joinNames(Vector<String> names)
	{
		StringBuilder builder = new StringBuilder();

		for (String name : names)
			builder.append(name.equals(names.lastElement()) ? name : name + ",");			

		return builder.toString();
	}

	/**
	 * Orders OrderedColumn entries by ascending order value, and compare casts both arguments to
	 * OrderedColumn.
	 */
	class OrderComparator implements Comparator
	{
		private OrderComparator()
		{
		}

		public int compareByOrder(BingAdsReportQuery.OrderedColumn o1, BingAdsReportQuery.OrderedColumn o2)
		{
			return o1.order - o2.order;
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			return compareByOrder((BingAdsReportQuery.OrderedColumn) o1, (BingAdsReportQuery.OrderedColumn) o2);
		}

	}

	/**
	 * A column name paired with its OTHER:POSTDATAORDER value, used only to sort request elements
	 * in writeColumns.
	 */
	public class OrderedColumn
	{
		public String name;
		public int order;

		public OrderedColumn(String colName, int colOrder)
		{
			name = colName;
			order = colOrder;
		}

	}

}
