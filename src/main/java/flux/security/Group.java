package flux.security;

import java.io.Serializable;
import java.util.Date;

/**
 * Group<br><br>
 *
 * @see         SecurityHelper
 * @see         SecurityAdministrator
 * @see         Role
 */

public interface Group extends Serializable {
   
       /**
        * The expiration is a mutable Date, so a caller holding it can alter the group's value
        * unless the implementation copies it.
        */
       Date getExpiration();
       String getName();
   
        void setExpiration(Date dt);
        void setName(String groupname);

}

// end of interface
