package prisato.variables.file;

import java.util.HashMap;
import java.util.Map;

/**
 * Persistent variable of the file exist and file modified triggers: the stable period a file must stay
 * unchanged for, and the state kept between polls (start time and newest modification time per
 * criteria, whether a stable period is running and how much of it is left).
 */
public class File_Stable extends File_T {

    /**
     * The default uses the same form as File_T's default polling delay.
     */
    public String period = "+1m";
    public Map start_times = new HashMap();
    public Map max_times = new HashMap();
    public boolean ready_to_fire;
    public long remainder;

    /**
     * Ends a stable period once the trigger fired; the start and max times stay.
     */
    public void reset() {
        ready_to_fire = false;
        remainder = 0;
    }

    public Object clone() throws CloneNotSupportedException {
        File_Stable clone = (File_Stable) super.clone();
        // Copied maps keep the clone's per-criteria times apart from this trigger's; the keys and
        // values are shared.
        clone.start_times = new HashMap(start_times);
        clone.max_times = new HashMap(max_times);
        return clone;
    }
}
