/*
 * Keeps key/value entries for a combo box and renders them as delimited text or HTML option lists.
 * With Sort on, add places each entry by its value (case-insensitive, optionally descending) using
 * binary search, and skips values already present; with Sort off, entries are appended in call
 * order. Lookups go by value, key or index, and getValueOfKey offers many key match modes. Exact
 * key lookups without a filter use a cached hash of upper-cased keys, rebuilt whenever the list's
 * size or modCount changes. Any entry can be given an extra formula filter that must evaluate to
 * true.
 */
package collections;

import aspect.TMainWin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.netutil;

public class TComboBoxColl extends ArrayList {
	private static boolean Debug = true;
	private boolean Sort;
	/**
	 * Set to false by unsorted add and by insert; nothing shown reads it.
	 */
	private boolean IsSorted = true;
    /**
     * Copied into each sorted entry at creation, so changing it later does not reorder existing
     * entries.
     */
    private boolean SortDescending = false;


	public TComboBoxColl(boolean ASort, int AInitialCapacity) {
		super(AInitialCapacity);
		Sort = ASort;
	}

	public void dispose() {
		this.clear();
	}

    public void setSortDescending(boolean ASortDescending) {
        SortDescending = ASortDescending;
    }

	public void setSort(boolean ASort) {
		Sort = ASort;
	}

	/**
	 * Same as the three-argument add with an empty tooltip.
	 */
	public Object add(Object AKeyValue, Object AValue) {
		return this.add(AKeyValue, AValue, "");
	}

	/**
	 * Returns the new entry object even when a sorted add drops it as a duplicate value. Key and
	 * value are turned into strings, so null arguments throw.
	 */
	public Object add(Object AKeyValue, Object AValue, String ATooltip) {
		Object obj;
		if (Sort) {
			TComboBoxCollSortObj cboSortColl = new TComboBoxCollSortObj(this.size(), AKeyValue.toString(), AValue.toString(), ATooltip, SortDescending);
			obj = cboSortColl;
			// Collections.binarySearch calls compareTo on the stored elements, so the sorted order
			// depends on every element being a TComboBoxCollSortObj compared by value.
			int i = Collections.binarySearch(this, cboSortColl);
			// entries whose value is already present are not added again
			if (i < 0) {
				// A miss returns -(insertionPoint)-1, for example -3; adding 1 gives -2, and abs
				// gives insertion point 2.
				i = Math.abs(i + 1);
				super.add(i, obj);
			}
		} else {
			TComboBoxCollObj cboColl = new TComboBoxCollObj(this.size(), AKeyValue.toString(), AValue.toString(), ATooltip);
			obj = cboColl;
			super.add(obj);
			IsSorted = false;
		}
		return obj;
	}

	/**
	 * Places the entry at the given position without regard to sort order. Its Index field records
	 * the list size at creation, not Index.
	 */
	public void insert(int Index,Object AKeyValue,Object AValue) {
		TComboBoxCollObj obj = new TComboBoxCollObj(this.size(), AKeyValue.toString(), AValue.toString(), "");
		super.add(Index,obj);
		IsSorted = false;
	}

	public ArrayList getKeys() {
		ArrayList x = new ArrayList();
		for (int i=0;i<this.size();i++) {
			// The cast accepts both entry classes, since the sorted entry extends the plain one.
			TComboBoxCollObj obj = (TComboBoxCollObj) this.get(i) ;
			x.add(obj.KeyValue);
		}
		return x;
	}

	public ArrayList getValues() {
		ArrayList x = new ArrayList();
		for (int i=0;i<this.size();i++) {
			TComboBoxCollObj obj = (TComboBoxCollObj) this.get(i);
			x.add(obj.Value);
		}
		return x;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		for (int i=0;i<this.size();i++) {
			TComboBoxCollObj obj = (TComboBoxCollObj) this.get(i);
			if (i > 0) {
				sb.append("|");
			}
			sb.append(obj.KeyValue);
			sb.append("=");
			sb.append(obj.Value);
		}
		return sb.toString();
	}

	/**
	 * Like toString, but |, = and " inside keys and values become %pipe%, %equal% and %qt%, so the
	 * output can be split on | and = without ambiguity.
	 */
	public String toString2() {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<this.size();i++) {
			TComboBoxCollObj obj = (TComboBoxCollObj) this.get(i);
			if (i > 0) {
				sb.append("|");
			}
			sb.append(charutil.replaceAllSubstrings(charutil.replaceAllSubstrings(charutil.replaceAllSubstrings(obj.KeyValue, "|", "%pipe%"), "=", "%equal%"), "\"", "%qt%"));
			sb.append("=");
			sb.append(charutil.replaceAllSubstrings(charutil.replaceAllSubstrings(charutil.replaceAllSubstrings(obj.Value, "|", "%pipe%"), "=", "%equal%"), "\"", "%qt%"));
		}
		return sb.toString();
	}

	public String toHtmlSelect(String ASelected) {
		StringBuilder sb = new StringBuilder();
		// ASelected may hold several keys joined by |; each option whose key matches any of them
		// case-insensitively is marked selected.
		String[] x = charutil.getSubStringArray(ASelected, '|', true);
		boolean found = false;

		for (int i=0;i<this.size();i++) {
			TComboBoxCollObj obj = (TComboBoxCollObj) this.get(i);

			sb.append("<option value='" + escapeHtml(obj.KeyValue) + "'");
			if (x != null) {
				for (int j=0;j<x.length;j++) {
					if (obj.KeyValue.equalsIgnoreCase(x[j])) {
						sb.append(" Selected='selected'");
						found = true;
					}
				}
			}
			if (obj.Tooltip.length() > 0) {
				// Newlines become <br> and carriage returns are dropped. Quotes, whether raw or
				// already written as numeric entities, become ||quot|| and ||apos|| so they cannot
				// close the double-quoted tooltip attribute.
				String sTip = charutil.replaceAllSubstrings(obj.Tooltip, "\n", "<br>");
				sTip = charutil.replaceAllSubstrings(sTip, "\r", "");
				sTip = charutil.replaceAllSubstrings(sTip, "&#34;", "||quot||");
				sTip = charutil.replaceAllSubstrings(sTip, "\"", "||quot||");
				sTip = charutil.replaceAllSubstrings(sTip, "&#39;", "||apos||");
				sTip = charutil.replaceAllSubstrings(sTip, "'", "||apos||");
				sb.append(" tooltip=\"" + sTip + "\"");
			}
			sb.append(">" + escapeHtml(obj.Value) + "</option>\r\n");
		}
		return sb.toString();
	}

	/**
	 * Replaces <, >, " and ' with entities so text can sit inside attributes and element content;
	 * null passes through as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		s = charutil.replaceAllSubstrings(s, "<", "&lt;");
		s = charutil.replaceAllSubstrings(s, ">", "&gt;");
		s = charutil.replaceAllSubstrings(s, "\"", "&#34;");
		s = charutil.replaceAllSubstrings(s, "'", "&#39;");
		return s;
	}

	/**
	 * Each option's value attribute carries the display text, and the key goes in a separate
	 * AspectID attribute.
	 */
	public String toHtmlDataList(String ASelected) {
		StringBuilder sb = new StringBuilder();

		for (int i=0;i<this.size();i++) {
			TComboBoxCollObj obj = (TComboBoxCollObj) this.get(i);

			String sCaption = obj.Value;
			sCaption = charutil.replaceAllSubstrings(sCaption, "\"", "&#34;");
			sCaption = charutil.replaceAllSubstrings(sCaption, "'", "&#39;");
			sb.append("<option value='" + sCaption + "'");
			sb.append(" AspectID='" + escapeHtml(obj.KeyValue) + "'>");
		}
		return sb.toString();
	}

	/**
	 * Tries a binary search by value first when Sort is on, and swallows any exception from it. If
	 * that finds nothing, it falls back to a case-insensitive linear scan over trimmed values and
	 * returns the first hit, or -1.
	 */
	public int getArrayIndexOfValue(Object AValue) {
		int a = -1;
		if (Sort) {
			try {
				// The probe entry is built through the same constructor, so its value is parsed
				// and trimmed just like a stored value.
				a = Collections.binarySearch(this,new TComboBoxCollSortObj(-1, "",AValue.toString(), ""));
			}
			catch (Exception e) {}
		}
		if (a < 0) {
			// do linear search
			String s = AValue.toString().trim();
			int i = 0;
			while ((a < 0) && (i < this.size())) {
				TComboBoxCollObj obj = (TComboBoxCollObj) this.get(i);
				if (obj.Value.equalsIgnoreCase(s)) { a = i; }
				i++;
			}
		}
		return a;
	}

	/**
	 * Case-insensitive linear scan over trimmed keys; returns the first matching index or -1.
	 */
	public int getArrayIndexOfKey(Object AKey) {
		int i = 0;
		String s = AKey.toString();
		while (i < this.size()) {
			TComboBoxCollObj obj = (TComboBoxCollObj) this.get(i);
			if (obj.KeyValue.equalsIgnoreCase(s)) { return i; }
			i++;
		}
		return -1;
	}

	/**
	 * Returns null when getArrayIndexOfValue finds no entry.
	 */
	public String getKeyOfValue(Object AValue) {
		int i = -1;
		i = this.getArrayIndexOfValue(AValue);
		if (i >= 0) {
			TComboBoxCollObj obj = (TComboBoxCollObj) this.get(i);
			return obj.KeyValue;
		} else {
			return null;
		}
	}

	/**
	 * Out-of-range indexes give null rather than an exception.
	 */
	public String getKeyOfIndex(int i) {
		TComboBoxCollObj obj = null;
		if ((i >= 0) && (i < this.size())) {
			obj = (TComboBoxCollObj) this.get(i);
			return obj.KeyValue;
		} else {
			return null;
		}
	}

	public String getValueOfIndex(int i) {
		TComboBoxCollObj obj = null;
		if ((i >= 0) && (i < this.size())) {
			obj = (TComboBoxCollObj) this.get(i);
			return obj.Value;
		} else {
			return null;
		}
	}

	/**
	 * Delegates with no formula evaluator and no filter.
	 */
	public Object getValueOfKey(Object AKey, int AMatchMethod) {
		return this.getValueOfKey(AKey, AMatchMethod, null, null);
	}

	/**
	 * Cache for exact, unfiltered key lookups: it maps each upper-cased key to the index of its
	 * first occurrence. The size and modCount recorded below tell when it is stale.
	 */
	Hashtable hashFullSearch = null;
	int hashFullSize = 0;
	int hashFullModCount = 0;

	/**
	 * AMatchMethod selects the mode. 0 means equals, and 1–6 are begins with, ends with, contains,
	 * less than, greater than and common prefix. 7 is an IP range, 8 and 9 give the first and last
	 * entry, and 10 and 11 are time and number ranges. 12 and 18 return the last or first equal
	 * key, 13–16 give min, max, count and sum, and 17 means equals. The AFE argument is not read
	 * here.
	 */
	public Object getValueOfKey(Object AKey, int AMatchMethod, TFormulaEvaluator AFE, String AFilter) {
		if (AKey == null) return null;

		// All comparisons use the upper-cased key against KeyValueUpper, so matching ignores case.
		String sEquals = AKey.toString().toUpperCase();
		long IPLong = 0, IP1 = 0, IP2 = 0;
		int len = sEquals.length();

		// exact match without filter: use a hash of the upper-case keys, rebuilt when the list changes
		if ((AMatchMethod == 0) && (AFilter == null)) {
			// modCount is AbstractList's counter of structural changes, so adds, inserts and
			// removes all force a rebuild.
			if ((hashFullSearch == null) || (hashFullSize != this.size()) || (hashFullModCount != modCount)) {
				if (hashFullSearch == null) {
					hashFullSearch = new Hashtable();
				} else {
					hashFullSearch.clear();
				}
				for (int i=0;i<this.size();i++) {
					TComboBoxCollObj obj = (TComboBoxCollObj) this.get(i);
					// With duplicate keys, only the first index is kept, so lookups return the
					// earliest entry.
					if (!hashFullSearch.containsKey(obj.KeyValueUpper)) hashFullSearch.put(obj.KeyValueUpper, new Integer(i));
				}
				hashFullSize = this.size();
				hashFullModCount = modCount;
			}
			Integer ii = (Integer) hashFullSearch.get(sEquals);
			if (ii != null) {
				return ((TComboBoxCollObj) this.get(ii)).Value;
			}
			return null;
		}

		// Only reached when method 0 is given a filter, which then goes through the per-entry loop
		// below.
		if (AMatchMethod == 0) System.out.println("*** AMatchMethod=MATCH_EQUALS AFilter=" + AFilter);

		// first entry
		if (AMatchMethod == 8) {
			if (this.size() > 0) {
				return ((TComboBoxCollObj) this.get(0)).Value;
			} else {
				return null;
			}
		}

		// last entry
		if (AMatchMethod == 9) {
			if (this.size() > 0) {
				return ((TComboBoxCollObj) this.get(this.size() - 1)).Value;
			} else {
				return null;
			}
		}

		// IP address range
		if (AMatchMethod == 7) {
			// The lookup key is converted once here and compared against each entry in case 7.
			IPLong = netutil.ipaddrToLong(sEquals);
		}

		// These two modes ignore AFilter. 18 returns the first matching value, while 12 scans on
		// and returns the last one.
		if ((AMatchMethod == 18) || (AMatchMethod == 12)) {
			String sf = null;
			for (int i=0;i<this.size();i++) {
				TComboBoxCollObj obj = (TComboBoxCollObj) this.get(i);
				if (obj.KeyValue.toUpperCase().equals(sEquals)) {
					sf = obj.Value;
					// if we only want ONE, return now, otherwise keep scanning to get any
					// others that can be fulfilled
					if (AMatchMethod == 18) {
						return sf;
					}
				}
			}
			return sf;
		}

		Double d1 = null;
		Double d2 = null;
		String s2 = "";
		int iCount = 0;
		double dSum = 0;
		// The size is read once; the loop does not change the list.
		long lCount = this.size();

		for (int i=0;i<lCount;i++) {

			TComboBoxCollObj obj = (TComboBoxCollObj) this.get(i);

			String sCompare = obj.KeyValueUpper;

			if (AFilter != null) {
				// $value$ and $key$ in the filter are replaced by the current entry's value and
				// key before it is evaluated.
				s2 = charutil.replaceAllSubstrings(AFilter, "$value$", obj.Value);
				s2 = charutil.replaceAllSubstrings(s2, "$key$", obj.KeyValue);
			}

			boolean b = false;
			switch (AMatchMethod) {
			// With no filter, this mode is served by the hash path above, so here the filter
			// always decides.
			case 0: // equals
				if (sCompare.equals(sEquals)) {
					if (AFilter == null) {
						System.out.println("TComboBoxColl returns2 " + obj.Value + " for " + sEquals);
						return obj.Value;
					} else {
						b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
						if (b == true) {
							return obj.Value;
						}
					}
				}
				break;

			case 1: // begins with
				if (sCompare.startsWith(sEquals)) {
					if (AFilter == null) {
						return obj.Value;
					} else {
						b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
						if (b == true) {
							return obj.Value;
						}
					}
				}
				break;

			case 2: // ends with
				if (sCompare.endsWith(sEquals)) {
					if (AFilter == null) {
						return obj.Value;
					} else {
						b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
						if (b == true) {
							return obj.Value;
						}
					}
				}
				break;

			case 3: // contains
				if (sCompare.indexOf(sEquals) >= 0) {
					if (AFilter == null) {
						return obj.Value;
					} else {
						b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
						if (b == true) {
							return obj.Value;
						}
					}
				}
				break;

			case 4: // key less than
				if (sCompare.compareTo(sEquals) < 0) {
					if (AFilter == null) {
						return obj.Value;
					} else {
						b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
						if (b == true) {
							return obj.Value;
						}
					}
				}
				break;

			case 5: // key greater than
				if (sCompare.compareTo(sEquals) > 0) {
					if (AFilter == null) {
						return obj.Value;
					} else {
						b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
						if (b == true) {
							return obj.Value;
						}
					}
				}
				break;

			case 6: // common prefix of the shorter length
				// Compares only the shorter length. For example, key ABC matches entry ABCDE (3
				// characters compared), and also entry AB (2 characters compared).
				int iMinLen = Math.min(sCompare.length(), len);
				if (sCompare.substring(0, iMinLen).equals(sEquals.substring(0, iMinLen))) {
					if (AFilter == null) {
						return obj.Value;
					} else {
						b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
						if (b == true) {
							return obj.Value;
						}
					}
				}
				break;

			case 7: // IP address or "from-to" IP range
				int dash = sCompare.indexOf('-');
				if (dash >= 0) {
					String IP1S = sCompare.substring(0, dash).trim();
					String IP2S = sCompare.substring(dash + 1, sCompare.length()).trim();
					IP1 = netutil.ipaddrToLong(IP1S);
					IP2 = netutil.ipaddrToLong(IP2S);
					if ((IPLong >= IP1) && (IPLong <= IP2)) {
						if (AFilter == null) {
							return obj.Value;
						} else {
							b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
							if (b == true) {
								return obj.Value;
							}
						}
					}
				} else {
					IP1 = netutil.ipaddrToLong(sCompare);
					if (IPLong == IP1) {
						if (AFilter == null) {
							return obj.Value;
						} else {
							b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
							if (b == true) {
								return obj.Value;
							}
						}
					}
				}
				break;

			// The entry must be exactly 11 characters: two five-character HH:MM halves split by |.
			// With 22:00|06:00, the range is 1320 to 360 minutes, so max becomes 1800. Key 23:30
			// gives 1410 and matches. Key 05:00 gives 300, which becomes 1740 and matches. Key
			// 12:00 gives 720, which becomes 2160 and does not match.
			case 10: // "HH:MM|HH:MM" time range, may wrap past midnight
				int vert = sCompare.indexOf('|');
				if ((sCompare.length() == 11) && (vert > 0)) {
					String s1 = sCompare.substring(0, vert);
					String s3 = sCompare.substring(vert + 1);
					if ((s1.length() == 5) && (s3.length() == 5) && (s1.charAt(2) == ':') && (s3.charAt(2) == ':')) {
						int mins = charutil.ival(s1.substring(0, 2)) * 60 + charutil.ival(s1.substring(3));
						int maxs = charutil.ival(s3.substring(0, 2)) * 60 + charutil.ival(s3.substring(3));
						// Reads minutes from characters 3 onward of the key and assumes the key is
						// at least 3 characters long.
						int minefs = charutil.ival(sEquals.substring(0, 2)) * 60 + charutil.ival(sEquals.substring(3));
						if (maxs < mins) {
							maxs += 24 * 60;
							if (minefs < mins) {
								minefs += 24 * 60;
							}
						}
						if ((minefs >= mins) && (minefs <= maxs)) {
							if (AFilter == null) {
								return obj.Value;
							} else {
								b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
								if (b == true) {
									return obj.Value;
								}
							}
						}
					}
				}
				break;

			// Both bounds are inclusive. For example, entry 10|20 with key 15 gives 15 ≥ 10 and 15
			// ≤ 20, so it matches.
			case 11: // "min|max" number range
				int bar = sCompare.indexOf('|');

				if (bar > 0) {
					double dval, minval, maxval;
					minval = charutil.dval(sCompare.substring(0,bar));
					maxval = charutil.dval(sCompare.substring(bar + 1));
					dval = charutil.dval(sEquals);
					if ((dval >= minval) && (dval <= maxval)) {
						if (AFilter == null) {
							return obj.Value;
						} else {
							b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
							if (b == true) {
								return obj.Value;
							}
						}
					}
				}
				break;

			// d1 starts as the first matching value that passes the filter and is then replaced by
			// any smaller one. Values are parsed with charutil.dval.
			case 13: // lowest value of matching keys
				if (sCompare.equals(sEquals)) {
					double dbkl = charutil.dval(obj.Value);
					if (d1 == null) {
						if (AFilter == null) {
							d1 = new Double(dbkl);
						} else {
							b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
							if (b == true) {
								d1 = new Double(dbkl);
							}
						}
					} else {
						if (dbkl < d1.doubleValue()) {
							if (AFilter == null) {
								d1 = new Double(dbkl);
							} else {
								b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
								if (b == true) {
									d1 = new Double(dbkl);
								}
							}
						}
					}
				}
				break;

			// Mirrors case 13 but keeps the largest value in d2.
			case 14: // highest value of matching keys
				if (sCompare.equals(sEquals)) {
					double dbkh = charutil.dval(obj.Value);
					if (d2 == null) {
						if (AFilter == null) {
							d2 = new Double(dbkh);
						} else {
							b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
							if (b == true) {
								d2 = new Double(dbkh);
							}
						}
					} else {
						if (dbkh > d2.doubleValue()) {
							if (AFilter == null) {
								d2 = new Double(dbkh);
							} else {
								b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
								if (b == true) {
									d2 = new Double(dbkh);
								}
							}
						}
					}
				}
				break;

			case 15: // count of matching keys
				if (sCompare.equals(sEquals)) {
					if (AFilter == null) {
						iCount += 1;
					} else {
						b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
						if (b == true) {
							iCount += 1;
						}
					}
				}
				break;

			case 16: // sum of values of matching keys
				if (sCompare.equals(sEquals)) {
					if (AFilter == null) {
						dSum += charutil.dval(obj.Value);
					} else {
						b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
						if (b == true) {
							dSum += charutil.dval(obj.Value);
						}
					}
				}
				break;

			case 17:
				if (sCompare.equals(sEquals)) {
					if (AFilter == null) {
						return obj.Value;
					} else {
						b = TFormulaEvaluator.convertToBoolean(TFormulaEvaluator.eval(s2));
						if (b == true) {
							return obj.Value;
						}
					}
				}
				break;
			}

		}

		// Aggregates are returned as strings. When nothing matched, min and max give "0";
		// otherwise they give the Double text, such as "5.0".
		if (AMatchMethod == 13) {
			if (d1 == null) {
				return "0";
			} else {
				return d1.toString();
			}
		}

		if (AMatchMethod == 14) {
			if (d2 == null) {
				return "0";
			} else {
				return d2.toString();
			}
		}

		if (AMatchMethod == 15) {
			return Integer.toString(iCount);
		}

		if (AMatchMethod == 16) {
			return Double.toString(dSum);
		}

		return null;
	}

	/**
	 * Uses mode 0 with no filter, which takes the hash path.
	 */
	public Object getValueOfKey (Object AKey)
	{
		return this.getValueOfKey (AKey,0);
	}

	/**
	 * Entry used by sorted adds: it orders by Value, ignoring case, and reverses the order when
	 * SortDescending was set at creation. Because it compares values only, two entries with equal
	 * values but different keys count as duplicates in add.
	 */
	public class TComboBoxCollSortObj extends TComboBoxCollObj implements Comparable {
		public boolean Debug = false;
		public boolean SortDescending = false;

		public TComboBoxCollSortObj(int AIndex, String AKeyValue, String AValue, String ATooltip) {
			super(AIndex, AKeyValue, AValue, ATooltip);
		}
		public TComboBoxCollSortObj(int AIndex, String AKeyValue, String AValue, String ATooltip, boolean ASortDescending) {
			super(AIndex, AKeyValue, AValue, ATooltip);
			SortDescending = ASortDescending;
		}
		public int compareTo(Object o) {
			if (Debug) {
				System.out.print("Comparing: ");
				System.out.print(this.Value.getClass().getName());
				System.out.println(" with " + ((TComboBoxCollObj) o).Value.getClass().getName());
			}
			if (SortDescending) {
				return -this.Value.compareToIgnoreCase(((TComboBoxCollObj) o).Value);
			} else {
				return this.Value.compareToIgnoreCase(((TComboBoxCollObj) o).Value);
			}
		}
	}
	/**
	 * One combo box entry. The key is trimmed and also cached in upper case for matching. The
	 * value is passed through TMainWin.Application.parse_tokens and then trimmed. Index holds the
	 * list size when the entry was created, and compareTo orders entries by it.
	 */
	public class TComboBoxCollObj implements Comparable {
		private boolean Debug = false;
		public int Index;
		public String KeyValue;
		public String KeyValueUpper;
		public String Value;
		public String Tooltip = "";

		public TComboBoxCollObj(int AIndex, String AKeyValue, String AValue, String ATooltip) {
			StringBuilder tok = new StringBuilder();
			Index = AIndex;
			KeyValue = AKeyValue.trim();
			KeyValueUpper = KeyValue.toUpperCase();
			Value = TMainWin.Application.parse_tokens(tok, AValue).trim();
			Tooltip = ATooltip;
		}

		public int compareTo(Object o) {
			// order by insertion index
			if (Index < ((TComboBoxCollObj) o).Index) return -1;
			if (Index > ((TComboBoxCollObj) o).Index) return +1;
			return 0;
		}

		public String toString() {
			return Value.toString();
		}
	}
}
