/*
 * Static numeric helpers over double arrays: summary statistics, Pearson correlation, min-max
 * scaling, least-squares lines, weighted gains, and random series drawn from a Commons Math normal
 * distribution. Many methods take a limit so that only a prefix of the array is used, and the
 * unlimited forms delegate to it. calcStrikeProbabilities simulates random walks and bins their
 * extremes into half-unit levels, which calcStrikeProbabilitiesText renders as CSV. correlation2
 * tilts both series with calcDegreesToRotate and rotate before the plain correlation.
 */
package utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.commons.math3.distribution.NormalDistribution;

public class statistics {
	
	static private Hashtable hashcalcStrikeProbability = new Hashtable();
	
	/**
	 * Unboxes each element, so the list must hold only Double values; any other type throws
	 * ClassCastException.
	 */
	public static double[] toArray(ArrayList al) {
		double[] data = new double[al.size()];
		for(int i=0; i<al.size(); i++) {
			data[i] = ((Double)al.get(i)).doubleValue();
		}
		return data;
	}
	
	public static double sum(double[] data) {
		double sum = 0d;
		for(int i=0; i<data.length; i++)
			sum += data[i];
		return sum;
	}	
	/**
	 * Adds only the first min(data.length, max) entries; a limit of zero or less gives 0.
	 */
	public static double sum(double[] data, long max) {
		double sum = 0d;
		for(int i=0; i<Math.min(data.length,max); i++)
			sum += data[i];
		return sum;
	}	
	
	/**
	 * Skips infinite entries, letting the first finite value replace an infinite data[0] seed; an
	 * empty array gives 0, and with no finite value data[0] is returned.
	 */
	public static double max(double[] data) {
		double max = 0;
		if(data.length==0) return max;
		max = data[0];
		for(int i=0; i<data.length; i++)
			if(!Double.isInfinite(data[i]))
				max = Double.isInfinite(max) ? data[i] : Math.max(max, data[i]);
		return max;
	}

	/**
	 * Scans only the first min(data.length, max2) entries, but still seeds with data[0].
	 */
	public static double max(double[] data, long max2) {
		double max = 0;
		if(data.length==0) return max;
		max = data[0];
		for(int i=0; i<Math.min(data.length, max2); i++)
			if(!Double.isInfinite(data[i]))
				max = Double.isInfinite(max) ? data[i] : Math.max(max, data[i]);
		return max;
	}
	
	public static double min(double[] data) {
		double min = 0;
		if(data.length==0) return min;
		min = data[0];
		for(int i=0; i<data.length; i++)
			if(!Double.isInfinite(data[i]))
				min = Double.isInfinite(min) ? data[i] : Math.min(min, data[i]);
		return min;
	}

	public static double min(double[] data, long max2) {
		double min = 0;
		if(data.length==0) return min;
		min = data[0];
		for(int i=0; i<Math.min(data.length,max2); i++)
			if(!Double.isInfinite(data[i]))
				min = Double.isInfinite(min) ? data[i] : Math.min(min, data[i]);
		return min;
	}
	
	public static double mean(double[] data) {
		return statistics.mean(data, data.length);
	}	
	
	/**
	 * Divides by the clamped count, so a limit past the end averages the whole array; a count of
	 * zero gives NaN.
	 */
	public static double mean(double[] data, long max) {
		long max2 = Math.min(data.length,max);
		double total = 0d;
		for(int i=0; i<max2; i++)
			total += data[i];
		return total / max2;
	}

	/**
	 * Sorts a copy, leaving the caller's order intact: [3, 1, 2, 4] sorts to 1, 2, 3, 4, and the
	 * even-length branch averages 2 and 3 to 2.5.
	 */
	public static double median(double[] data) {
		double scratch[] = new double[data.length];
		System.arraycopy(data,0,scratch,0,data.length);
		Arrays.sort(scratch);
		double median = 0d;
		if(scratch.length==1) {
			median = scratch[0];
		} else {
			if(scratch.length%2==0) {
				median = (scratch[scratch.length/2-1]+scratch[scratch.length/2])/2d;
			} else {
				median = scratch[(int)Math.floor((scratch.length)/2)];
			}
		}
		return median;
	}
	

	public static double stddev(double[] data) {
		return statistics.stddev(data, data.length);
	}	
	
	/**
	 * Population deviation, dividing by the count: for 2, 4, 4, 4, 5, 5, 7, 9 the mean is 5, the
	 * squared deviations sum to 32, and sqrt(32/8) = 2.
	 */
	public static double stddev(double[] data, long max) {
		long max2 = Math.min(data.length,max);
		
		double mean = statistics.mean(data,max2);
		double dev = 0d;
		for(int i=0; i<max2; i++)
			dev += Math.pow(data[i]-mean,2d);
		return Math.pow(dev/max2,0.5d);
	}	
	
	/**
	 * Maps finite values onto [-1, 1] and infinite ones to 0, also printing each pair to standard
	 * output. For 2, 4, 6 the value 4 scales to 0.5, then to 0. Equal finite values make the range
	 * 0 and the results NaN.
	 */
	public static double[] normalize(double[] data) {
		double normal[] = new double[data.length];
		double min = statistics.min(data);
		double max = statistics.max(data);
		double delta = max-min;
		for(int i=0; i<data.length; i++) {
			if(Double.isInfinite(data[i])) {
				normal[i] = 0d;
			} else {
				normal[i] = (data[i]-min)/delta;
				normal[i] = (normal[i]*2.0D)-1.0D;
			}
		}
		for(int i=0; i<data.length; i++) {
			System.out.println("normal\t"+data[i]+"\t"+normal[i]+"\tMin:"+min+"\tMax:"+max);
		}
		return normal;
	}
	
	public static double correlation(double[] x, double[] y) {
		return statistics.correlation(x,y,x.length);
	}
	
	public static double correlation(double[] x, double[] y, int length) {
		return correlation(x,y,length,false);
	}
	
	/**
	 * Pearson correlation over the first length entries of both arrays; a constant series gives
	 * 0/0, which is NaN. The flag routes to correlation2 instead.
	 */
	public static double correlation(double[] x, double[] y, int length, boolean rotateToMakeRectangular) {
		if(rotateToMakeRectangular) return correlation2(x,y,length);
		
		double mean_x = mean(x, length);
		double mean_y = mean(y, length);
		
		double num = 0d;
		double denom_x = 0d;
		double denom_y = 0d;
		for(int i=0;i<length; i++) {
			num += (x[i]-mean_x)*(y[i]-mean_y);
			denom_x += (x[i]-mean_x)*(x[i]-mean_x);
			denom_y += (y[i]-mean_y)*(y[i]-mean_y);
		}
		return (num/Math.pow(denom_x*denom_y,0.5));
	}
	
	// Rotates both series in place before correlating them
	public static double correlation2(double[] x, double[] y, int length) {
		double start_x = 0d;
		double end_x = x[0];
		// Each series is measured from (length-1, last value) to (0, first value); every point (i,
		// value) is then rotated about (0, first value), and only its vertical coordinate is kept.
		double degrees_to_rotate = calcDegreesToRotate(length-1, x[length-1], start_x, end_x);
		
		double start_y = 0d;
		double end_y = y[0];
		double degrees_to_rotate2 = calcDegreesToRotate(length-1, y[length-1], start_y, end_y);
		
		for(int i=0; i<length; i++) {
			x[i] = rotate(i, x[i], degrees_to_rotate, start_x, end_x)[1]; // use Y coordinate
			y[i] = rotate(i, y[i], degrees_to_rotate2, start_y, end_y)[1]; // use Y coordinate 
		}
		
		return correlation(x, y, length, false);
	}
	
	
	
	/**
	 * Each of nrows rows sums ncols draws from N(avg, stddev); returns {mean, population
	 * deviation} of the row sums. A zero stddev leaves every row 0, giving {0, 0}.
	 */
	public static double[] montecarlo(double avg, double stddev, int ncols, int nrows) {
		NormalDistribution n = (stddev!=0 ? new NormalDistribution(avg,stddev) : null);
		double[] data = new double[nrows];
		double[] min_max = new double[2];
		min_max[0] = 0;
		min_max[1] = 0;
		
		for(int j=0; j<nrows; j++) {
			data[j] = 0d;
			
			if(stddev!=0) {
				for(int i=0; i<ncols; i++) {
					if(Math.random()<0.5) {
						data[j] += n.sample();
					} else {
						data[j] += n.sample();
					}
				}
			}

			if(j==0) {
				min_max[0] = data[j];
				min_max[1] = data[j];
			} else {
				min_max[0] = Math.min(min_max[0],data[j]);
				min_max[1] = Math.max(min_max[1],data[j]);
			}
		}
		
		double mean = statistics.mean(data);
		double sd = statistics.stddev(data);
		
		double[] ret = new double[2];
		ret[0] = mean;
		ret[1] = sd;
		
		return ret;
	}
	
	/**
	 * The simple format writes price, touch probability and final cumulative (columns 0, 6, 7);
	 * the full format adds the row index and all columns.
	 */
	public static String calcStrikeProbabilitiesText(double avg, double stddev, int ncols, int nrows, boolean simpleFormat, boolean includeHeader, double spread) {
		double[][] rows = calcStrikeProbabilities(avg, stddev, ncols, nrows, spread);
		StringBuilder sb = new StringBuilder();
		if(includeHeader) sb.append(
			(simpleFormat?"Value,Cumulative Max/Min,Cumulative Final\r\n":
			"Index,Value,Prob Max,Prob Min,Prob Final,Cumulative Max,Cumulative Min,Cumulative Max/Min,Cumulative Final\r\n")
		);
		for(int i=0; i<rows.length; i++) {
			if(simpleFormat) {
				sb.append(charutil.formatNumber(rows[i][0],"0.00")); sb.append(","+charutil.formatNumber(rows[i][6],"0.00")); sb.append(","+charutil.formatNumber(rows[i][7],"0.00"));
			} else {
			    sb.append(i); sb.append(","+charutil.formatNumber(rows[i][0],"0.00")); 
				sb.append(","+charutil.formatNumber(rows[i][1],"0.00")); sb.append(","+charutil.formatNumber(rows[i][2],"0.00")); sb.append(","+charutil.formatNumber(rows[i][3],"0.00")); 
				sb.append(","+charutil.formatNumber(rows[i][4],"0.00")); sb.append(","+charutil.formatNumber(rows[i][5],"0.00")); 
				sb.append(","+charutil.formatNumber(rows[i][6],"0.00")); sb.append(","+charutil.formatNumber(rows[i][7],"0.00"));
			}
			sb.append("\r\n");
		}
		return sb.toString(); 
	}
	
	private static int clampIndex(int index, int length) {
		return Math.max(0, Math.min(length-1, index));
	}
	
	/**
	 * Simulates nrows walks of ncols normal steps and counts each walk's minimum, maximum and
	 * final total in half-unit bins from +1000 down to -1000. Returns one row per bin between the
	 * lowest and highest bins reached: price; percent of maxima, minima and endings at that level;
	 * cumulative maximum and minimum percentages; the touch percentage for that side of zero; and
	 * cumulative endings.
	 */
	public static double[][] calcStrikeProbabilities(double avg, double stddev, int ncols, int nrows, double spread) {
		double step = 0.5;
		double maxprice = 1000;
		// Bin index0 = 2000 holds value 0 among index3 = 4001 bins; higher values get lower
		// indices.
		int index0 = (int)Math.floor((maxprice/step));
		int index3 = (int)Math.floor((maxprice/step)*2+1);
		NormalDistribution n = (stddev!=0 ? new NormalDistribution(avg,stddev) : null);
		double prob_max[] = new double[index3];
		double prob_min[] = new double[index3];
		double prob_end[] = new double[index3];
		int min_index = 0;
		int max_index = 0;
		
		for(int j=0; j<nrows; j++) {
			
			double total = 0d;
			
			if(stddev!=0) {
				
				double min_value = 0;
				double max_value = 0;
			
				for(int i=0; i<ncols; i++) {
					total += n.sample();
					if(i==0) {
						min_value = total;
						max_value = total;
					} else {
						min_value = Math.min(min_value,total);
						max_value = Math.max(max_value,total);
					}
				}
				
				// This reduces to index0 - v/step, rounded away from the zero bin: v = 3 gives
				// 1994, and v = -1.2 gives floor(1997.6) = 1997 and index 2003. clampIndex keeps
				// results in 0..4000.
				int index_min = clampIndex((index0+(index0-(min_value<0 ? (int)Math.floor(index0+min_value/step) : (int)Math.ceil(index0+min_value/step)))), index3);
				prob_max[index_min]++;
				
				int index_max = clampIndex((index0+(index0-(max_value<0 ? (int)Math.floor(index0+max_value/step) : (int)Math.ceil(index0+max_value/step)))), index3);
				// Minima are tallied in prob_max and maxima in prob_min; the percentage loops swap
				// them back.
				prob_min[index_max]++;
					
				int index1 = clampIndex((index0+(index0-(total<0 ? (int)Math.floor(index0+total/step) : (int)Math.ceil(index0+total/step)))), index3);
				prob_end[index1]++;
				
				if(j==0) {
					min_index = index_min;
					max_index = index_min;
				}
				
				min_index = Math.min(Math.min(Math.min(min_index, index_min), index_max),index1);
				max_index = Math.max(Math.max(Math.max(max_index, index_min), index_max),index1);
			}

		}
		
		double probability_max[] = new double[index3];
		double probability_min[] = new double[index3];
		double probability_end[] = new double[index3];
		double cumulative_max[] = new double[index3];
		double cumulative_min[] = new double[index3];
		double cumulative_end[] = new double[index3];
						
		// Above zero the sum starts at the highest bin, so each entry is the percent reaching at
		// least that level; the second loop sums from the lowest bin, giving the percent at or
		// below it.
		for(int i=0; i<index0; i++) {
			probability_max[i] = (prob_min[i]/nrows)*100d;
			probability_min[i] = prob_max[i]/nrows*100d;
			probability_end[i] = prob_end[i]/nrows*100d;
			// Cumulative sum going upwards from index 0
			if(i==0) {
				cumulative_max[0] = probability_max[0];
				cumulative_min[0] = probability_min[0];
				cumulative_end[0] = probability_end[0];
			} else {
				cumulative_max[i] = probability_max[i]+cumulative_max[i-1];
				cumulative_min[i] = probability_min[i]+cumulative_min[i-1];
				cumulative_end[i] = probability_end[i]+cumulative_end[i-1];
			}
		}
		for(int i=index3-1; i>=index0; i--) {
			probability_max[i] = (prob_min[i]/nrows)*100d;
			probability_min[i] = prob_max[i]/nrows*100d;
			probability_end[i] = prob_end[i]/nrows*100d;
			// Cumulative sum going downwards from the last index
			if(i==index3-1) {
				cumulative_max[i] = probability_max[i];
				cumulative_min[i] = probability_min[i];
				cumulative_end[i] = probability_end[i];
			} else {
				cumulative_max[i] = probability_max[i]+cumulative_max[i+1];
				cumulative_min[i] = probability_min[i]+cumulative_min[i+1];
				cumulative_end[i] = probability_end[i]+cumulative_end[i+1];
			}
		}
		
		double current_price = maxprice;
		// Rounds spread to a half unit that offsets every price, which is otherwise 1000 - 0.5*i,
		// the bin's value: spread 1.3 gives floor(3.09)/2 = 1.5, and 1.2 gives 1.0.
		double step_price = Math.floor(spread*2+.49)/2;
		// With stddev 0 both bounds stay 0, so one row at price 1000 plus the spread is returned.
		double[][] ret = new double[max_index-min_index+1][8];
		int k=0;
		for(int i=0; i<=max_index; i++) {
			if(i>=min_index) {
				ret[k][0] = (current_price+step_price);
				ret[k][1] = probability_max[i];
				ret[k][2] = probability_min[i];
				ret[k][3] = probability_end[i];
				ret[k][4] = cumulative_max[i];
				ret[k][5] = cumulative_min[i];
				if(i<index0) {
					ret[k][6] = cumulative_max[i];
				} else {
					ret[k][6] = cumulative_min[i];
				}
				ret[k][7] = cumulative_end[i];
				k = k + 1;
			}
			current_price -= step;
		}
		return ret;
	}
	
	
	/**
	 * Calculate the probability, in percent, that a normally distributed walk of <columns> steps
	 * ends below <target> (columns2 == 0) or above it.
	 * 
	 * @param stdDev standard deviation of a single step
	 * @param mean mean of the distribution
	 * @param target value to compare against
	 * @param columns number of steps
	 * @param columns2 0 for the lower tail, anything else for the upper tail
	 * @return probability in percent, or -1 if stdDev is 0
	 */
	public static double calcStrikeProbability(double side, double stdDev, double mean, double target, int columns, int columns2, int p) {
		if(stdDev==0) return -1;
		
		// The deviation grows with the square root of the step count, but the mean is used as
		// given: 9 steps of 2 give 6, and a target equal to mean returns 50 in either tail.
		stdDev = stdDev * Math.pow(columns, 0.5D);
		NormalDistribution n = new NormalDistribution(mean, stdDev);
		if(columns2==0) {
			return (n.cumulativeProbability(target)*100);
		} else {
			return ((1-n.cumulativeProbability(target))*100);
		}
	}
	
	public static double radians(double degrees) {
		double rad = (degrees*Math.PI)/180;
		return (rad);
	}
	
	public static double degrees(double radians) {
		double deg = (radians * 180)/Math.PI;
		return (deg);
	}
	
	/**
	 * Counterclockwise rotation about the center, returning {x, y}; the degrees() and radians()
	 * calls cancel out. Rotating (1, 0) by 90 about the origin gives about (0, 1).
	 */
	public static double[] rotate(double x2, double y2, double degrees, double centerx2, double centery2) {
		double x = x2;
		double y = y2;
		double centerx = centerx2;
		double centery = centery2;
		
	    double radians = radians(degrees);
	    double temp_x;
	    double degveric = degrees(Math.sin(radians));
	    double deghoriz = degrees(Math.cos(radians));
	    temp_x = x;
	    x = centerx - radians((centerx - temp_x) * deghoriz - (centery - y) * degveric);
	    y = centery - radians((centery - y) * deghoriz + (centerx - temp_x) * degveric);
	    double[] ret = new double[2];
	    ret[0] = x;
	    ret[1] = y;
	    return ret;
	}
	
	/**
	 * Returns an angle in degrees whose tangent approximates m, the negated slope between the two
	 * points; end_x is reused as scratch.
	 */
	public static double calcDegreesToRotate(double start_x, double start_y, double end_x, double end_y) {
		double m = -(end_y-start_y)/(end_x-start_x);
		// Fold the slope into the range [-60, 60]
		while(m>60) {
			m -= 60;
		}
		while(m<-60) {
			m += 60;
		}	
		// Coarse search in 10 degree steps, then three secant refinements
		double errse = 0;
		double errorx = -1;
		for(double i=-80; i<90; i+=10) {
			double temp = Math.toRadians(i);
			// This ratio is tan(i), with the degree factors cancelling; for m = 1 the scan keeps
			// 40 (0.839) over 50 (1.192) before refinement moves toward 45.
			double velocity = Math.toDegrees(Math.sin(temp))/Math.toDegrees(Math.sin(temp+Math.PI/2));
			errse = Math.abs(velocity-m);
			if(i==-80 || errse<errorx) {
				errorx = errse;
				end_x = i;
			}
		} 
		double ret = end_x;
		start_x = ret-1;
		end_x = ret+1;
		double f_maxx = (Math.toDegrees(Math.sin(Math.toRadians(start_x)))/Math.toDegrees(Math.sin(Math.toRadians(start_x)+Math.PI/2)));
		double f_minx = (Math.toDegrees(Math.sin(Math.toRadians(end_x)))/Math.toDegrees(Math.sin(Math.toRadians(end_x)+Math.PI/2)));
		double errorx2 = (f_minx - f_maxx)/(end_x-start_x);
		// Solves the line through f(start_x) and f(end_x) for f = m; later steps bracket the
		// estimate by 0.1%.
		errse = (m-(f_maxx-errorx2*start_x))/errorx2;
		ret = errse;
		start_x = ret-Math.abs(ret)*0.001;
		end_x = ret+Math.abs(ret)*0.001;
		f_maxx = (Math.toDegrees(Math.sin(Math.toRadians(start_x)))/Math.toDegrees(Math.sin(Math.toRadians(start_x)+Math.PI/2)));
		f_minx = (Math.toDegrees(Math.sin(Math.toRadians(end_x)))/Math.toDegrees(Math.sin(Math.toRadians(end_x)+Math.PI/2)));
		double errorx3 = (f_minx - f_maxx)/(end_x-start_x);
		errse = (m-(f_maxx-errorx3*start_x))/errorx3;
		ret = errse;
		start_x = ret-Math.abs(ret)*0.001;
		end_x = ret+Math.abs(ret)*0.001;
		f_maxx = (Math.toDegrees(Math.sin(Math.toRadians(start_x)))/Math.toDegrees(Math.sin(Math.toRadians(start_x)+Math.PI/2)));
		f_minx = (Math.toDegrees(Math.sin(Math.toRadians(end_x)))/Math.toDegrees(Math.sin(Math.toRadians(end_x)+Math.PI/2)));
		double errorx4 = (f_minx - f_maxx)/(end_x-start_x);
		errse = (m-(f_maxx-errorx4*start_x))/errorx4;
		ret = errse;
		return ret;
	}
	
	/**
	 * A zero stddev returns an empty array.
	 */
	public static double[] createSeries(double avg, double stddev, int ndays) {
		NormalDistribution n = (stddev!=0 ? new NormalDistribution(avg,stddev) : null);
		
		if(n==null) return new double[0];
		double[] series = new double[ndays];
		
		for(int i=0; i<ndays; i++) {
			series[i] = n.sample();
		}
		
		return series;
	}
	
	/**
	 * series[0] is starting_value, so ndays values hold ndays-1 steps; a zero stddev returns an
	 * empty array.
	 */
	public static double[] createRandomWalk(double avg, double stddev, int ndays, double starting_value) {
		NormalDistribution n = (stddev!=0 ? new NormalDistribution(avg,stddev) : null);

		if(n==null) return new double[0];
		
		double[] series = new double[ndays];
		series[0] = starting_value;
		for(int i=1; i<series.length; i++) {
			series[i] = series[i-1]+n.sample();
		}
		
		return series;
	}
	
	/**
	 * One draw gives the endpoint of an ndays-step walk: mean avg*ndays and deviation
	 * stddev*sqrt(ndays), since dividing by sqrt(1/ndays) multiplies by sqrt(ndays); 4 days at 2
	 * give 4. A zero stddev returns 0, not startingPoint.
	 */
	public static double getWalkEndpoint(double avg, double stddev, int ndays, double startingPoint) {
		if(stddev==0) return 0D;
		double roots_of_ndays = 1.0D / ndays;
		double adj_std = stddev/Math.pow(roots_of_ndays,0.5);
		double x = startingPoint + new NormalDistribution(avg * ndays,adj_std).sample();
		return x;
	}
	
	/**
	 * Sine with peak-to-peak height a, period b and shift c, plus trend e*x, offset d and uniform
	 * noise in [-f, f).
	 */
	public static double getSin(double x, double a, double b, double c, double d, double e, double f) {
		return a/2*Math.sin((Math.PI*2/b)*(x+c))+(e*x)+d+(Math.random()*f*2-f);
	}
	
	/**
	 * Same formula at x = 0..ncols-1, but period b comes before height a, reversing getSin's
	 * order.
	 */
	public static double[] sampleSin(int ncols, double b, double a, double c, double d, double e, double f) {
		double[] x = new double[ncols];
		for(int i=0; i<ncols; i++) {
			x[i] = a/2*Math.sin((Math.PI*2/b)*(i+c))+(e*i)+d+(Math.random()*f*2-f);
		}
		return x;
	}
	
	public static String arrayToString(double[] x) {
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<x.length; i++) {
			sb.append(","+charutil.formatNumber(x[i],"0.00")); 
		}
		// Drops the leading comma; an empty array stays an empty string.
		if(sb.length()>0) sb.deleteCharAt(0);
		return sb.toString();
	}
	
	/**
	 * Fits data[days_from_end..i] with x = 1, 2, 3... and returns "slope,intercept". For 2, 4, 6
	 * it gets n = 3, sx = 6, sy = 12, sxx = 14 and sxy = 28, so the slope is (84-72)/(42-36) = 2
	 * and the intercept is (168-168)/6 = 0.
	 */
	public static String linearRegression(double[] data, int days_from_end, int i) {
		// regression formula is y = ax + b;
		// where a = (n*sxy-sx*sy/n*sxx-sx*sx) and
		// b = (sy*sxx-sx*sxy/n*sxx-sx*sx)
		int k=1;
		
		double n =0d;
		double sy=0d;
		double sx =0d;
		double sxx=0d;
		double sxy=0d;
		double y =0d;
		
		for (int s=days_from_end; s<=i; s++) {
			y =(data[s]);
			n = n + 1;
			sy = sy + y;
			sx = sx + k;
			sxy = sxy + (k*y);
			sxx = sxx + (k*k);
			k = k + 1;
		}
		
		double m = (n*sxy - (sx*sy));
		
		double bottom = ((n*sxx)-(sx*sx));
		
		if (bottom == 0) {
			m = 0d;
		} else {
			m = (m/bottom);
		}
		
		
		double b=0d;
		if (bottom == 0) {
			b = sy; // n is 0 or 1: the flat line through the point
		} else {
			b = ((sy*sxx - sx*sxy)/(n*sxx - sx*sx));
		}
		
		
		StringBuilder ret = new StringBuilder();
		ret.append(m); ret.append(","+b);
		return ret.toString();
		}
	
	/**
	 * Weights act as probabilities over price_returns, which needs at least weights.length
	 * entries. The gain is the weighted mean, the risk is the weighted squared deviation from it,
	 * and gain/sqrt(risk) is reported as the Sharpe ratio.
	 */
	public static String calcWeightedGain(double weightedCostCents, int days, double[] weights, double[] price_returns) {
		double total_dollars_gain = 0;
		double total_risk = 0;
		for(int i=0; i<weights.length; i++) {
			total_dollars_gain += weights[i]*price_returns[i];
		}
		for(int i=0; i<weights.length; i++) {
			total_risk += weights[i]*Math.pow((price_returns[i]-total_dollars_gain),2);
		}
		
		double gainPercent = (weightedCostCents == 0 ? 0 : (double)total_dollars_gain/weightedCostCents*100D);

		double sharpe_ratio = (double)total_dollars_gain/Math.sqrt(total_risk);
		
		// A gain of 50 over 73 days on a cost of 1000 annualizes to 250, or 25 percent; zero cost
		// or zero days give 0.
		double annualized_return = (weightedCostCents == 0 ? 0 : (days == 0 ? 0 : total_dollars_gain/days*365D)/weightedCostCents*100D);
		
		return charutil.formatNumber(total_dollars_gain,"0.00")+","+charutil.formatNumber(gainPercent,"0.00")+","+charutil.formatNumber(annualized_return,"0.00")+","+charutil.formatNumber(sharpe_ratio,"0.00");
	}
	
}
