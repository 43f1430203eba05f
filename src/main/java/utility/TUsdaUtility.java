package utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Converts the tables of the USDA nutrient database, shipped as ASCII files with fields divided
 * by '^' and text fields enclosed in '~', into comma-delimited files that a CSV driver opens
 * (text fields in double quotes). The food group, food description, nutrient data and
 * abbreviated tables share that layout, so each hands on to the one converter.
 */
public class TUsdaUtility
{
	public static void convertUsdaFd_Group(String ndbIn, String dbDest)
	{ convertUsdaTable(ndbIn, dbDest); }

	public static void convertUsdaFood_Des(String ndbIn, String dbDest)
	{ convertUsdaTable(ndbIn, dbDest); }

	public static void convertUsdaNut_Data(String ndbIn, String dbDest)
	{ convertUsdaTable(ndbIn, dbDest); }

	public static void convertUsdaAbbrev(String ndbIn, String dbDest)
	{ convertUsdaTable(ndbIn, dbDest); }

	private static void convertUsdaTable(String ndbIn, String dbDest)
	{
		try (BufferedReader in = new BufferedReader(new FileReader(ndbIn));
			 BufferedWriter out = new BufferedWriter(new FileWriter(dbDest)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				String[] fields = line.split("\\^", -1);
				StringBuilder sb = new StringBuilder();
				for (int ndx = 0; ndx < fields.length; ndx++)
				{
					String field = fields[ndx];
					if (ndx > 0) sb.append(',');
					if (field.startsWith("~") && field.endsWith("~") && field.length() > 1)
						sb.append('"').append(field.substring(1, field.length() - 1).replace("\"", "\"\"")).append('"');
					else
						sb.append(field);
				}
				out.write(sb.toString());
				out.write("\r\n");
			}
		}
		catch (IOException ex)
		{
			System.out.println("TUsdaUtility: " + ndbIn + ": " + ex.getMessage());
		}
	}
}
