/*
 * Tracks which sessions, each keyed by sender id plus session number, have already been seen, so a
 * repeated packet can be told from a new one. It also hands out increasing session numbers. Stored
 * sessions are kept in a TreeSet ordered by start time, which lets the purge stop at the first
 * session that is still fresh. Purging happens when a lookup finds a match, or when
 * removeOutOfDateSessions is called and at least one outdated interval has passed since the last
 * purge.
 */
package prisato.net;

import prisato.net.message.ApplicationMessage;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/*
 * Maintains a set of sessions. The session manager throws away sessions that are older than a certain age.
 */
public class SessionManager {
    
    /**
     * Maximum age in milliseconds. It is used both as the session lifetime and as the minimum gap
     * between periodic purges.
     */
    private long outdated;
    private Set sessions;
    private long lastCheck;
    /**
     * Starts at the lowest short value. Because the increment is a short, after 65536 calls it
     * wraps from Short.MAX_VALUE back to Short.MIN_VALUE.
     */
    private short sessionNumber = Short.MIN_VALUE;

    /**
     * Returns the next session number
     */
    public synchronized short getNextSessionNumber() {
        short result = this.sessionNumber;
        this.sessionNumber++;
        return result;
    }
    
    public synchronized boolean isNewSession(ApplicationMessage message) {
        // The candidate gets the current time as its start time, which is only kept if the session
        // turns out to be new.
        Session session = new Session(message.buildId(), message.getSessionId(), System.currentTimeMillis());
        // The lookup walks the set with equals, which matches on id and session number, not on start
        // time.
        if (this.containsSession(session)) {
            // A match may be a stale entry from an earlier use of the same id and number, so old
            // sessions are purged before the answer is decided.
            this.forceRemove();
            
            // If the session is still present, this is a dup packet. So ignore it.
            if (this.containsSession(session)) {
                return false;
            }
        }
        
        // Reached when there was no match, or when the only match was just purged as outdated.
        this.sessions.add(session);
        return true;
    }
    
    private boolean containsSession(Session session) {
        for (Iterator it = this.sessions.iterator(); it.hasNext();) {
            if (session.equals(it.next())) {
                return true;
            }
        }
        return false;
    }
    

    
    /** Remove all sessions that are out of date */
    private final void forceRemove() {
        long now = System.currentTimeMillis();

        // Iteration follows compareTo, so the oldest start time comes first. With outdated 5000,
        // now 10000 and starts at 2000, 4000 and 7000, the first two are removed (ages 8000 and
        // 6000) and the loop stops at 7000 (age 3000).
        for (Iterator it = this.sessions.iterator(); it.hasNext();) {
            Object object = it.next();
            Session session = (Session) object;
            if (now - session.getLastPingTime() <= this.outdated) {
                break;
            }
            else {
                it.remove();
            }
        }
        this.lastCheck = now;
    }
    
    public synchronized void removeOutOfDateSessions() {
        long now = System.currentTimeMillis();
        // Purges at most once per outdated interval. Because forceRemove also resets lastCheck, a
        // purge triggered by isNewSession delays this one too.
        if ( (now - this.lastCheck) > this.outdated) {
            forceRemove();
        }
    }
    
    public String toString() {
        return this.sessions.toString();
    }
    
    
    public SessionManager(long outdated) {
        this.outdated = outdated;
        this.lastCheck = System.currentTimeMillis();
        this.sessions = new TreeSet();    
    }
    
    
    private static class Session implements Comparable {
        
        private String id;
        private short session;
        private long sessionStartTime;
        
        public String getId() {
            return id;
        }
        
        public long getLastPingTime() {
            return sessionStartTime;
        }
        
        public short getSession() {
            return this.session;
        }
        
        /**
         * Equal sessions (same id and number) compare as 0. Otherwise the order is by start time,
         * and a tie gives 1, so two different sessions never compare as equal.
         */
        public int compareTo(Object o) {
            if (o instanceof Session) {
                Session other = (Session) o;
                
                if (other.equals(this)) {
                    return 0;
                }
                else {
                    return (this.sessionStartTime < other.sessionStartTime) ? -1 : 1;
                }
            }
            else {
                return 0;
            }
        }
        

        /**
         * Built only from the fields equals uses, so equal sessions get equal hash codes.
         */
        public int hashCode() {
            return this.id.hashCode() + this.session;
        }
        
        
        /*
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object obj) {
            if (obj instanceof Session) {
                Session other = (Session) obj;
                if (other.id.equals(this.id)) {
                    if (other.session == this.session) {
                        return true;
                    }
                }
            }
            
            return false;
        }
        

        
        public String toString() {
            return this.id + " " + this.session + " " + this.sessionStartTime;
        }




        public Session(String id, short session, long lastPingTime) {
            this.id = id;
            this.session = session;
            this.sessionStartTime = lastPingTime;
        }
    }
}
