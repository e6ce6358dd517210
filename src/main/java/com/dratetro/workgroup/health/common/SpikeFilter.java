package com.dratetro.workgroup.health.common;

import java.util.Vector;

/**
 *
 * This class is designed to maintain a group of individual samples
 * and return their average, or whether they stayed above or below a threshold.
 *
 */
public class SpikeFilter 
{
    // constructor 

    public SpikeFilter(int samples)
    {
        // Maximum and minimum both start at the sample count, so by default every sample must pass
        // a threshold test.
        m_maximum = samples;
        m_minimum = samples;
        m_samples = new Vector<Number>(samples);
    }

    // public functions

public synchronized int getSampleCount()
{
    return m_samples.size();
}

    /**
     * True only once the window is full, that is after at least the constructor's sample count of
     * adds.
     */
    public synchronized boolean hasQuorum()
    {
        if(m_samples.size() >= m_maximum)
            return true;
        else
            return false;
    }

    /**
     * Newest sample goes to index 0; once full, the oldest at the end is dropped first, keeping a
     * fixed-size window.
     */
    public synchronized void add(Number sample)
    {
        // remove last element if full

        if(m_samples.size() == m_maximum)
            m_samples.remove(m_maximum - 1);

        // add it to the first element

        m_samples.insertElementAt(sample, 0);
    }

    public void add(int sample)
    {
        add(Integer.valueOf(sample));
    }

    public void add(float sample)
    {
        add(Float.valueOf(sample));
    }

    public void add(long sample)
    {
        add(Long.valueOf(sample));
    }

    public synchronized float floatAverage()
    {
        final int size = m_samples.size();
        if(size == 0)
            return 0.0f;

        float avg = 0.0f;
        for(Number n : m_samples)
            avg += n.floatValue();
        return (avg / (float) size);
    }

    /**
     * The sum is integer-divided, so the average truncates toward zero; for samples 3 and 4 this
     * gives 3.
     */
    public synchronized long longAverage()
    {
        final int size = m_samples.size();
        if(size == 0)
            return 0;

        long avg = 0;
        for(Number n : m_samples)
            avg += n.longValue();
        return (avg / (long) size);
    }

    /**
     * The int sum may overflow on large samples, and the result truncates like the long average.
     */
    public synchronized int intAverage()
    {
        final int size = m_samples.size();
        if(size == 0)
            return 0;

        int avg = 0;
        for(Number n : m_samples)
            avg += n.intValue();
        return (avg / size);
    }

    /**
     * Determines the minimum number of votes required in favor of
     * a particular condition, for the filtered result to be considered
     * satisfactory.
     */
    public void setMinumum(int minVotes)
    {
        // With 5 samples and a minimum of 3, up to 2 samples may fail the threshold before the
        // test returns false.
        m_minimum = minVotes;
    }

    /**
     * Returns true if a certain number (1, 2, etc) of samples had remained above the
     * specified threshold during the life of the filter.
     *
     * If the requisite number of populated samples exists and the number
     * existing who do NOT pass the specified condition does not exceed the
     * limit, return true.
     */
    public synchronized boolean remainedAboveThreshold(float thresh)
    {
        // An incomplete window never counts as having stayed above the threshold.
        if(m_samples.size() < m_maximum)
            return false;

        int maxDissent = m_maximum - m_minimum;
        int dissent = 0;

        for(int i=0; i< m_maximum; i++)
        {
            float sample = m_samples.elementAt(i).floatValue();
            // A sample equal to the threshold counts as above it; only strictly lower samples
            // dissent.
            if(sample < thresh)
                if(++dissent > maxDissent)
                    return false;
        }

        return true;
    }

    public synchronized boolean remainedAboveThreshold(long thresh)
    {
        if(m_samples.size() < m_maximum)
            return false;

        int maxDissent = m_maximum - m_minimum;
        int dissent = 0;

        for(int i=0; i< m_maximum; i++)
        {
            long sample = m_samples.elementAt(i).longValue();
            if(sample < thresh)
                if(++dissent > maxDissent)
                    return false;
        }

        return true;
    }

    public synchronized boolean remainedAboveThreshold(int thresh)
    {
        if(m_samples.size() < m_maximum)
            return false;

        int maxDissent = m_maximum - m_minimum;
        int dissent = 0;

        for(int i=0; i< m_maximum; i++)
        {
            int sample = m_samples.elementAt(i).intValue();
            if(sample < thresh)
                if(++dissent > maxDissent)
                    return false;
        }

        return true;
    }

    public synchronized boolean remainedBelowThreshold(float thresh)
    {
        if(m_samples.size() < m_maximum)
            return false;

        int maxDissent = m_maximum - m_minimum;
        int dissent = 0;

        for(int i=0; i< m_maximum; i++)
        {
            float sample = m_samples.elementAt(i).floatValue();
            // A sample equal to the threshold counts as below it; only strictly higher samples
            // dissent.
            if(sample > thresh)
                if(++dissent > maxDissent)
                    return false;
        }

        return true;
    }

    public synchronized boolean remainedBelowThreshold(long thresh)
    {
        if(m_samples.size() < m_maximum)
            return false;

        int maxDissent = m_maximum - m_minimum;
        int dissent = 0;

        for(int i=0; i< m_maximum; i++)
        {
            long sample = m_samples.elementAt(i).longValue();
            if(sample > thresh)
                if(++dissent > maxDissent)
                    return false;
        }

        return true;
    }

    public synchronized boolean remainedBelowThreshold(int thresh)
    {
        if(m_samples.size() < m_maximum)
            return false;

        int maxDissent = m_maximum - m_minimum;
        int dissent = 0;

        for(int i=0; i< m_maximum; i++)
        {
            int sample = m_samples.elementAt(i).intValue();
            if(sample > thresh)
                if(++dissent > maxDissent)
                    return false;
        }

        return true;
    }

    // private data
    
    private Vector<Number> m_samples;
    private int m_maximum;
    private int m_minimum;
}
