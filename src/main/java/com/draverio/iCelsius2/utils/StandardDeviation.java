/*
 * Computes the sample standard deviation of the given floats: the mean, then the squared
 * deviations summed and divided by n − 1, then the square root.
 */
package com.draverio.iCelsius2.utils;

//Calculate the standard deviation of a set of floats
public class StandardDeviation
{
    private final float[] data;
    private final int size;

    public StandardDeviation(float [] data)
    {
        this.data = data;
        size = data.length;
    }

    private float getMean()
    {
        float sum = 0.0f;
        for(float a : data)
            sum += a;
        return sum/size;
    }

    private float getVariance()
    {
        float mean = getMean();
        float temp = 0;
        for(float a :data)
            temp += (mean-a)*(mean-a);
        // For {1, 2, 3}: the mean is 2, the squared deviations sum to 2, divided by 2 gives 1, so
        // the result is 1. With one value this is 0/0, which gives NaN.
        return temp/(size-1);
    }

    public float getStandardDeviation()
    {
        return  (float)Math.sqrt(getVariance());
    }
}
