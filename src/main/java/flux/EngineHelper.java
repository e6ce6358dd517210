package flux;

import flux.messaging.MessagingHelper;
import flux.security.SecurityHelper;

import java.beans.BeanInfo;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TimeZone;

/**
    Helps build flowcharts for the engine, and work with the
    dates, timestamps and objects they use. An engine helper is
    made by {@link Factory#makeEngineHelper()}.
*/
public interface EngineHelper
{
    /**
        Returns the persistent variable fields.
    */
    public SortedSet getPersistentVariableFields(Class persistentVariable);

    public boolean after(Date date1, Date date2);

    public boolean before(Date date1, Date date2);

    public int compareTo(Date date1, Date date2);

    public Object deserialize(byte[] serializedObject) throws IOException, ClassNotFoundException;

    public boolean equals(Date date1, Date date2);

    /**
        Returns the action catalog.
    */
    public CatalogNode getActionCatalog() throws EngineException;

    /**
        Returns the application properties.
    */
    public Properties getApplicationProperties() throws EngineException;

    /**
        Returns the bean info.
    */
    public BeanInfo getBeanInfo(FlowChart flowChart);

    /**
        Returns the bean info.
    */
    public BeanInfo getBeanInfo(Action action);

    /**
        Returns the time zone.
    */
    public TimeZone getTimeZone(String timeZone);

    /**
        Makes a new date.
    */
    public String makeDate(Date date);

    /**
        Makes a new date.
    */
    public Date makeDate(String date);

    /**
        Makes a new date in default time zone.
    */
    public String makeDateInDefaultTimeZone(Date date);

    /**
        Makes a new date in default time zone.
    */
    public Date makeDateInDefaultTimeZone(String date);




    /**
        Makes a new flow chart.
    */
    public FlowChart makeFlowChart();

    /**
        Makes a new flow chart.
    */
    public FlowChart makeFlowChart(String name);

    /**
        Makes a new flow charts from crontab.
    */
    public List makeFlowChartsFromCrontab(InputStream crontabInputStream) throws EngineException;

    /**
        Makes a new messaging helper.
    */
    public MessagingHelper makeMessagingHelper();

    /**
        Makes a new security helper.
    */
    public SecurityHelper makeSecurityHelper();

    /**
        Makes a new timestamp.
    */
    public Timestamp makeTimestamp(String timestamp);

    /**
        Makes a new timestamp.
    */
    public String makeTimestamp(Timestamp timestamp);

    /**
        Makes a new timestamp in default time zone.
    */
    public Timestamp makeTimestampInDefaultTimeZone(String timestamp);

    /**
        Makes a new timestamp in default time zone.
    */
    public String makeTimestampInDefaultTimeZone(Timestamp timestamp);

    public Date max(Date date1, Date date2);

    public Date min(Date date1, Date date2);

    public String useLastResult();

    public String useLastResult(String field);

    /**
        Returns the name components.
    */
    public List getNameComponents(String namespace);

    public byte[] serialize(Object object) throws IOException;

}
