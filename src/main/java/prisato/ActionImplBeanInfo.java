/*
 * Describes ActionImpl to JavaBeans introspection through a bean descriptor, sixteen property
 * descriptors and 16- and 32-pixel color icons. getPropertyDescriptors passes each property
 * through the makePropertyDescriptor overloads. Those build a read/write or read-only descriptor,
 * then attach display name, flags, editor class, order and a description looked up in a shared
 * resource bundle by walking the bean class hierarchy. Icons load lazily from paths the
 * no-argument constructor builds from the runtime class name, with fixed ActionImpl images as the
 * fallback.
 */
package prisato;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class ActionImplBeanInfo extends SimpleBeanInfo {

	/**
	 * Loaded once at class initialization and shared by every instance; a missing bundle makes
	 * class initialization fail.
	 */
	protected static final ResourceBundle resourceBundle = 
	      ResourceBundle.getBundle("prisato.resources.PropertyDescriptions");

	public static final String CORE = "Core";
	public static final String WORKFLOW = "Workflow";
	public static final String JAVA = "Java";
	public static final String BPM = "BPM";
	public static final String DATABASE = "Database";
	public static final String FILE = "File";
	public static final String J2EE = "J2EE";
	public static final String MESSAGING = "Messaging";
	public static final String NOTIFICATION = "Notification";

	/**
	 * Default descriptor for ActionImpl; its bean class decides which bundle keys the description
	 * lookups try first, and the BeanDescriptor constructor replaces it.
	 */
	protected BeanDescriptor bd = new BeanDescriptor(ActionImpl.class);
	
	/**
	 * Lazily filled icon caches; each keeps whichever image loaded first, per-class or default,
	 * and is not reloaded after that.
	 */
	protected Image  smallImage;
	protected Image  bigImage;

	/**
	 * Per-class icon resource paths tried before the defaults; only the no-argument constructor
	 * sets them.
	 */
	protected String smallImageName;
	protected String bigImageName;

	/**
	 * Gives the simple class name without a trailing "BeanInfo". For example,
	 * "prisato.ActionImplBeanInfo" becomes "ActionImpl".
	 */
	private final String getActionClass(){
		String thisClass = this.getClass().getName() ;
		thisClass = thisClass.substring(thisClass.lastIndexOf(".")+1, thisClass.length());
		thisClass = thisClass.replaceFirst("BeanInfo$", "");
		return thisClass;
	}
	
    public BeanDescriptor getBeanDescriptor(){return  bd;}

    public int getDefaultPropertyIndex() {
        String defName = "";
        if (defName.equals("")) return -1;
        PropertyDescriptor[] pd = getPropertyDescriptors();
        for (int i=0; i<pd.length; i++)
            if (pd[i].getName().equals(defName))
                return i;
        return -1;
    }    
          
    /**
     * Only the 16x16 and 32x32 color kinds are served; monochrome kinds get null, which BeanInfo
     * treats as no icon.
     */
    public Image getIcon(int type) {
        if (type == BeanInfo.ICON_COLOR_16x16)
            return getSmallImage();
        if (type == BeanInfo.ICON_COLOR_32x32)
            return getBigImage();
        return null;
    }

    /**
     * Builds a new array of sixteen descriptors on each call, in the order listed; the "order"
     * attribute (100 to 114) is separate from array position.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
        	List descriptors = new ArrayList();

        	// The only required and preferred property and the only one not marked common; order 0
        	// means no "order" value is stored.
        	descriptors.add(makePropertyDescriptor
            		("name", "Name", "prisato.ActionImpl", "getName", true, null, 0,
            			true, true, false));

        	descriptors.add(makePropertyDescriptor
            		("startAction", "Start Action", "prisato.ActionImpl", "isStartAction", false, null, 100,
            			false, true, false));

        	descriptors.add(makePropertyDescriptor
            		("transactionBreak", "Transaction Break", "prisato.ActionImpl", "isTransactionBreak", false, null, 101,
            			false, true, false));

        	descriptors.add(makePropertyDescriptor
            		("startOfRun", "Start of Run", "prisato.ActionImpl", "isStartOfRun", false, null, 102,
            			false, true, false));

        	descriptors.add(makePropertyDescriptor
            		("endOfRun", "End of Run", "prisato.ActionImpl", "isEndOfRun", false, null, 103,
            			false, true, false));

        	descriptors.add(makePropertyDescriptor
            		("skippable", "Skippable", "prisato.ActionImpl", "isSkippable", false, null, 104,
            			false, true, false));

        	descriptors.add(makePropertyDescriptor
            		("joinPoint", "Join Point", "prisato.ActionImpl", "isJoinPoint", false, null, 105,
            			false, true, false));

            	descriptors.add(makePropertyDescriptor
            		("joinExpression", "Join Expression", "prisato.ActionImpl", "getJoinExpression", false, null, 106,
            			false, true, false));

        	descriptors.add(makePropertyDescriptor
            		("prescriptLanguage", "Prescript Language", "prisato.ActionImpl", "getPrescriptLanguage", false, null, 107,
            			false, true, false));

            	descriptors.add(makePropertyDescriptor
            		("prescript", "Prescript", "prisato.ActionImpl", "getPrescript", false, "prisato.PostscriptStringEditor", 108,
            			false, true, false));

       	descriptors.add(makePropertyDescriptor
            		("postscriptLanguage", "Postscript Language", "prisato.ActionImpl", "getPostscriptLanguage", false, null, 109,
            			false, true, false));

            	descriptors.add(makePropertyDescriptor
            		("postscript", "Postscript", "prisato.ActionImpl", "getPostscript", false, "prisato.PostscriptStringEditor", 110,
            			false, true, false));

        	descriptors.add(makePropertyDescriptor
            		("timeoutExpression", "Timeout Expression", "prisato.ActionImpl", "getTimeoutExpression", false, "prisato.TimeExpressionEditor", 111,
            			false, true, false));

        	descriptors.add(makePropertyDescriptor
            		("timeoutBusinessInterval", "Timeout Business Interval", "prisato.ActionImpl", "getTimeoutBusinessInterval", false, null, 112,
            			false, true, false));
			
			// signalsToMonitor
			descriptors.add(makePropertyDescriptor
            		("signalsToMonitor", "Signals To Monitor", "prisato.ActionImpl", "getSignalsToMonitor", false, "prisato.StringSetEditor", 113,
            			false, true, false));

			// runtimeData (HashMap)
        	descriptors.add(makePropertyDescriptor
            		("runtimeDataMap", "Runtime Data Map", "prisato.ActionImpl", "getRuntimeDataMap", false, "prisato.RuntimeDataMapEditor", 114,
            			false, true, false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
        } 
        catch (Exception e) {
             // Any failure, such as an absent editor class or a read method that does not exist,
             // discards all descriptors; null tells the Introspector to fall back to reflection.
             e.printStackTrace();
        }
        return null;
    }

	private final Image getSmallDefaultImage()
	{
		// Shares the smallImage field with getSmallImage, so the default loads only when the
		// per-class image did not.
		if (smallImage == null)
			smallImage = loadImage("/prisato/resources/images/action_icons/ActionImpl_small.png");
		return smallImage;
	}


	private final Image getBigDefaultImage()
	{
		if (bigImage == null)
			bigImage = loadImage("/prisato/resources/images/action_icons/ActionImpl_big.png");
		return bigImage;
	}


	/**
	 * Tries the per-class path, then the ActionImpl default; for ActionImpl itself both paths are
	 * the same, so a failed load is tried twice.
	 */
	private final Image getSmallImage()
	{
		if (smallImage == null)
			smallImage = loadImage(smallImageName);
		if (smallImage == null)
			smallImage = getSmallDefaultImage();
		return smallImage;
	}


	private final Image getBigImage()
	{
		if (bigImage == null)
			bigImage = loadImage(bigImageName);
		if (bigImage == null)
			bigImage = getBigDefaultImage();
		return bigImage;
	}
	
	/**
	 * Shortcut with order 0, not preferred and not common.
	 */
	public PropertyDescriptor makePropertyDescriptor(
	    String propertyName, String displayName, 
	    String className, String readMethod, boolean required)
		throws IntrospectionException, ClassNotFoundException
	{
		return makePropertyDescriptor 
		  (propertyName, displayName, className, readMethod, required, null, 0, false, false, false);
	}

	public PropertyDescriptor makePropertyDescriptor
	  (String propertyName, String displayName,
	   String className, String readMethod, boolean required, String propertyEditor)
		throws IntrospectionException, ClassNotFoundException
	{
		return makePropertyDescriptor 
	  	  (propertyName, displayName, className, readMethod, required, propertyEditor, 0, false, false, false);
	}
	
    /**
     * IndexedPropertyDescriptor(name, class) needs indexed accessors under standard naming and has
     * no read-only fallback here; order 0 leaves "order" unset.
     */
    public IndexedPropertyDescriptor makeIndexedPropertyDescriptor(
	    String propertyName, String displayName, 
	    String className, String readMethod, boolean required, String propertyEditor)
		throws IntrospectionException, ClassNotFoundException
	{
		IndexedPropertyDescriptor descriptor = new IndexedPropertyDescriptor(propertyName, ClassForName.forName(className));
		return (IndexedPropertyDescriptor)
			makePropertyDescriptor
				(displayName, required, propertyEditor, 0, false, false, descriptor);
	}

    public IndexedPropertyDescriptor makeIndexedPropertyDescriptor(
	    String propertyName, String displayName, 
	    String className, String readMethod, boolean required, String propertyEditor,
		int order)
		throws IntrospectionException, ClassNotFoundException
	{
		IndexedPropertyDescriptor descriptor = new IndexedPropertyDescriptor(propertyName, ClassForName.forName(className));
		return (IndexedPropertyDescriptor)
			makePropertyDescriptor
				(displayName, required, propertyEditor, order, false, false, descriptor);
	}

	public PropertyDescriptor makePropertyDescriptor
		(String propertyName, String displayName,
		 String className, String readMethod, boolean required, String propertyEditor,
		 int order, boolean preferred, boolean common, boolean indexed)
		throws IntrospectionException, ClassNotFoundException
	{
		PropertyDescriptor descriptor = null;
		try
		{
			// Needs both a getter (is or get prefix) and a setter, e.g. isStartAction and
			// setStartAction; if either is absent it throws and the read-only form is used.
			descriptor = new PropertyDescriptor(propertyName, ClassForName.forName(className));
		}
		catch (IntrospectionException e)
		{
			// fall back to a read-only descriptor when no setter is found
			descriptor = new PropertyDescriptor(propertyName, ClassForName.forName(className), readMethod, null);
		}
		return makePropertyDescriptor(displayName, required, propertyEditor, order, preferred, common, descriptor);
	}	

	/**
	 * Decorates the descriptor in place and returns it; required and common become Boolean
	 * attributes read through getValue, and hidden is always cleared.
	 */
	protected PropertyDescriptor makePropertyDescriptor
		(String displayName, boolean required, String propertyEditor,
		 int order, boolean preferred, boolean common, PropertyDescriptor descriptor)
		throws ClassNotFoundException
	{
		descriptor.setDisplayName(displayName);
		descriptor.setValue("required", Boolean.valueOf(required));
		descriptor.setValue("common", Boolean.valueOf(common));
		descriptor.setPreferred(preferred);

		// Uses the bean descriptor's class rather than className, walking up superclasses, so a
		// key for a subclass is found before an ActionImpl one.
		String description = findPropertyDescription(getBeanDescriptor().getBeanClass(), descriptor.getName(), resourceBundle);

		// With no matching key the short description falls back to the display name, as
		// FeatureDescriptor does.
		if (description != null)
			descriptor.setShortDescription(description);
		descriptor.setHidden(false);
		
		if (propertyEditor != null)
			descriptor.setPropertyEditorClass(ClassForName.forName(propertyEditor));
		// Zero doubles as no order: order 0 stores nothing, while 112 is stored as Integer 112.
		if (order != 0)
			descriptor.setValue("order", new Integer(order));
		return descriptor;
	}

    /**
     * Bundle keys have the form "<fully qualified class>.<property>", for example
     * "prisato.ActionImpl.name". The search walks up the superclasses and returns null once it
     * passes Object.
     */
    private final String findPropertyDescription(Class beanClass, String propertyName, ResourceBundle resourceBundle){
        String description=null;
        try {
            // Class.toString prefixes "class ", so stripping it leaves e.g. "prisato.ActionImpl";
            // an interface keeps its "interface " prefix in the key.
            String className = beanClass.toString().replaceFirst("^class ","");
            String descPropertyName = new StringBuffer().append(className).append(".").append(propertyName).toString();
            // getString throws MissingResourceException for an absent key, which the catch turns
            // into a superclass retry.
            description = resourceBundle.getString(descPropertyName);
            return description;
        } catch(Exception e){
            // not found for this class, try the superclass
            Class superClass=beanClass.getSuperclass();
            if (superClass != null)
                return findPropertyDescription(superClass, propertyName, resourceBundle);
        }
        return null;
    }

	/**
	 * Returns the entry keyed by the bean class's fully qualified name, such as
	 * "prisato.ActionImpl"; a missing key is swallowed and null is returned.
	 */
	public String findBeanDescription(){
		String description=null;
		try {
			String className = getBeanDescriptor().getBeanClass().getName().replaceFirst("^class ","");
            description = resourceBundle.getString(className);
			if (description == null) description = "";
		} catch(Exception e){
		}
		return description;
	}

    /**
     * Stores the category as a named attribute on the descriptor passed in, which need not be this
     * bean's own.
     */
    public void setCategory(BeanDescriptor beanDescriptor, String category){
        beanDescriptor.setValue("category", category);
    }

    /**
     * Stores the String "true", not a Boolean, under "deprecated".
     */
    public void setDeprecated(BeanDescriptor beanDescriptor){
	    beanDescriptor.setValue("deprecated", "true");
	}

    /**
     * Keeps the given descriptor for all later lookups, including the class used for property
     * descriptions; the icon path fields are not built here.
     */
    public ActionImplBeanInfo(BeanDescriptor bd){
		this.bd = bd;
    }

	/**
	 * Builds per-class icon paths such as
	 * "/prisato/resources/images/action_icons/ActionImpl_small.png".
	 */
	public ActionImplBeanInfo(){
		// getActionClass reads the runtime class, so a subclass FooBeanInfo gets paths ending in
		// Foo_small.png and Foo_big.png.
		String thisClass = getActionClass() ;

		smallImageName   = new StringBuffer()
						  .append("/prisato/resources/images/action_icons/")
						  .append(thisClass)
						  .append("_small.png").toString();

		bigImageName     = new StringBuffer()
						  .append("/prisato/resources/images/action_icons/")
						  .append(thisClass)
						  .append("_big.png").toString();
	}

}
