/*
 * infusioncalculation: the drop period analysis that BmpArea calls through JNI.
 *
 * BmpArea hands in one brightness value a frame (ic_start, ic_add_value), sets the parameters,
 * and reads the period between drops in frames (ic_get_result) and the score of that period
 * (ic_get_estimation). The analysis is the one of BmpArea.method1 and MySignal: a high-pass
 * filter (0.666), the autocorrelation over a window of lags, the peaks at least 7 lags apart
 * that reach a share of the highest, the first such peak's lag as the period, and the highest
 * autocorrelation times 100 as the estimation. A flat signal gives 0 and 0.
 *
 * Parameters of ic_set_parameters:
 *   min         shortest period searched, in seconds (0.19: up to about 5 drops a second)
 *   max         longest period searched, in seconds (2.0: down to 0.5 drops a second)
 *   confidence  share of the highest peak that a peak must reach to count (0.35)
 * Seconds become lags through the frame rate: the number of values over the 5 second recording
 * of InfusionActivity (recsecs).
 */
#include <jni.h>
#include <stdlib.h>

#define RECORD_SECONDS 5
#define PEAK_DISTANCE 7
#define HPF_FACTOR 0.666f

static int *values = NULL;
static int count = 0, capacity = 0;
static double minperiod = 0.19, maxperiod = 2.0, confidence = 0.35;
static int result = 0, estimation = 0;

static double average(const int *x, int n)
{
	long s = 0;
	int i;
	for (i = 0; i < n; ++i)
		s += x[i];
	return (double)s / n;
}

static double variance(const int *x, int n, double av)
{
	double v = 0;
	int i;
	for (i = 0; i < n; ++i)
		v += (x[i] - av) * (x[i] - av) / n;
	return v;
}

/* autocorrelation at one lag, 1.0 at lag 0 */
static double autoc(const int *x, int n, int lag, double av, double var)
{
	double c = 0;
	int i;
	for (i = 0; i < n - lag; ++i)
		c += (x[i] - av) * (x[i + lag] - av);
	return c / (n - lag) / var;
}

/* local maxima at least offs apart, as MySignal.findpeakpos; returns their number */
static int findpeakpos(const int *x, int n, int offs, int *peaks)
{
	int i, j, np = 0;
	for (i = 0; i < n - 1; ++i) {
		if (x[i] < x[i + 1])
			continue;
		if (i > 0 && x[i] < x[i - 1])
			continue;
		for (j = i; j < i + offs; ++j)
			if (j < n && x[i] < x[j])
				break;
		if (j != i + offs) {
			i = j - 1;
			continue;
		}
		peaks[np++] = i;
		i += offs - 1;
	}
	return np;
}

static void calculate(void)
{
	int *filtered, *corr, *peaks;
	int i, first, last, n, np, highest, peakmax;
	double av, var, fps;

	result = 0;
	estimation = 0;
	if (count < 2)
		return;

	filtered = malloc(count * sizeof(int));
	filtered[0] = 0;
	for (i = 1; i < count; ++i)
		filtered[i] = (int)(HPF_FACTOR * filtered[i - 1] + HPF_FACTOR * (values[i] - values[i - 1]));
	av = average(filtered, count);
	var = variance(filtered, count, av);

	fps = (double)count / RECORD_SECONDS;
	first = (int)(minperiod * fps);
	last = (int)(maxperiod * fps);
	if (first < 1)
		first = 1;
	if (last > count - 1)
		last = count - 1;
	if (var == 0 || last < first) {
		free(filtered);
		return;
	}

	n = last - first + 1;
	corr = malloc(n * sizeof(int));
	peaks = malloc(n * sizeof(int));
	highest = 0;
	for (i = 0; i < n; ++i) {
		corr[i] = (int)(autoc(filtered, count, first + i, av, var) * 100);
		if (i == 0 || corr[i] > highest)
			highest = corr[i];
	}

	np = highest > 0 ? findpeakpos(corr, n, PEAK_DISTANCE, peaks) : 0;
	peakmax = 0;
	for (i = 0; i < np; ++i)
		if (i == 0 || corr[peaks[i]] > peakmax)
			peakmax = corr[peaks[i]];
	for (i = 0; i < np; ++i)
		if (corr[peaks[i]] >= peakmax * confidence) {
			result = first + peaks[i];
			estimation = highest;
			break;
		}

	free(peaks);
	free(corr);
	free(filtered);
}

JNIEXPORT void JNICALL Java_com_talvotia_infusion_BmpArea_ic_1start(JNIEnv *env, jobject obj, jint signallen)
{
	free(values);
	capacity = signallen > 0 ? signallen : 0;
	values = malloc((capacity + 1) * sizeof(int));
	count = 0;
	result = 0;
	estimation = 0;
}

JNIEXPORT void JNICALL Java_com_talvotia_infusion_BmpArea_ic_1add_1value(JNIEnv *env, jobject obj, jint value)
{
	if (count < capacity)
		values[count++] = value;
}

JNIEXPORT void JNICALL Java_com_talvotia_infusion_BmpArea_ic_1set_1parameters(JNIEnv *env, jobject obj, jdouble min, jdouble max, jdouble conf)
{
	minperiod = min;
	maxperiod = max;
	confidence = conf;
}

JNIEXPORT void JNICALL Java_com_talvotia_infusion_BmpArea_ic_1make_1calculation(JNIEnv *env, jobject obj)
{
	calculate();
}

JNIEXPORT jint JNICALL Java_com_talvotia_infusion_BmpArea_ic_1get_1result(JNIEnv *env, jobject obj)
{
	return result;
}

JNIEXPORT jint JNICALL Java_com_talvotia_infusion_BmpArea_ic_1get_1estimation(JNIEnv *env, jobject obj)
{
	return estimation;
}

JNIEXPORT void JNICALL Java_com_talvotia_infusion_BmpArea_ic_1end(JNIEnv *env, jobject obj)
{
	free(values);
	values = NULL;
	count = 0;
	capacity = 0;
}
