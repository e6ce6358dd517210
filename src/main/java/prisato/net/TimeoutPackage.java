/*
 * Pairs a datagram with the absolute time at which it should be sent, and orders these pairs by
 * that deadline so a sorted set hands out the earliest first.
 */
package prisato.net;

import java.net.DatagramPacket;

public class TimeoutPackage implements Comparable {
    
    public final long absoluteTimeToSend;
    public final DatagramPacket packet;

    public int compareTo(Object o) {
        if (this == o) {
            return 0;
        }
        
        TimeoutPackage other = (TimeoutPackage) o;
        int result = compare(absoluteTimeToSend, other.absoluteTimeToSend);
        if (result != 0) {
            return result;
        }
        else {
            // Tie-break on the packet's hash code, so that two packages with the same deadline
            // stay distinct entries in a TreeSet.
            return compare(packet.hashCode(), other.packet.hashCode());
        }
    }
    
    private final int compare(long first, long last) {
        if (first < last)
            return -1;
        else if (first > last)
            return 1;
        return 0;
    }

    public TimeoutPackage(long delay, DatagramPacket packet) {
        // A delay of 1000 created at time 5000 gives a deadline of 6000.
        this.absoluteTimeToSend = System.currentTimeMillis() + delay;
        this.packet = packet;
    }
}
