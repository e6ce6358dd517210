/*
 * Supplies JavaBeans metadata for CheckpointImpl: a bean descriptor shown as "Checkpoint", two
 * property descriptors with display names, 16 and 32 pixel colour icons loaded lazily, and method
 * descriptors. The CheckpointImpl class is resolved through loadClass into a static cache, which
 * the bean descriptor and every property descriptor reuse.
 */
package prisato.messaging;

import prisato.ClassForName;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;
import java.util.Vector;

public class CheckpointImplBeanInfo extends SimpleBeanInfo {
	/**
	 * Field initializers run before either constructor body, so the no-arg constructor can set
	 * names on this descriptor. This line also fills the class cache.
	 */
	protected BeanDescriptor bd = new BeanDescriptor(checkpointImplClass!=null?checkpointImplClass:(checkpointImplClass=loadClass("prisato.messaging.CheckpointImpl")));
	private Image smallImage;
	/**
	 * A static class cache shared by all instances. Each use assigns it through the ternary the
	 * first time it is needed.
	 */
	private Image bigImage;	private static Class checkpointImplClass;


	public BeanDescriptor getBeanDescriptor(){
		return bd;
	}


	public int getDefaultPropertyIndex(){
		String defName="";
		if(defName.equals("")) return -1;
		PropertyDescriptor[] pd=getPropertyDescriptors();
		for (int i=0;i<pd.length;i++){
			if (pd[i].getName().equals(defName)){
				return(i);
			}
		}
		return -1;
	}



	public Image getIcon(int type){
		// Only the two colour icon sizes are supplied; any other type, monochrome included,
		// returns null.
		if(type==BeanInfo.ICON_COLOR_16x16) return getSmallImage();
		if(type==BeanInfo.ICON_COLOR_32x32) return getBigImage();
		return null;
	}



	public PropertyDescriptor[] getPropertyDescriptors(){
		try{
			Vector descriptors=new Vector();
			PropertyDescriptor descriptor=null;
			try{
			  // The read-write form is tried first. If introspection rejects it, a read-only
			  // descriptor that names only the getter, with a null setter, is built instead.
			  descriptor=new PropertyDescriptor("publisherName",checkpointImplClass!=null?checkpointImplClass:(checkpointImplClass=loadClass("prisato.messaging.CheckpointImpl")));
			}catch(IntrospectionException e){
			  descriptor=new PropertyDescriptor("publisherName",checkpointImplClass!=null?checkpointImplClass:(checkpointImplClass=loadClass("prisato.messaging.CheckpointImpl")),"getPublisherName",null);
			}
			descriptor.setDisplayName("Publisher Name");
			descriptors.add(descriptor);

			try{
			  descriptor=new PropertyDescriptor("runtimeMessageDefinition",checkpointImplClass!=null?checkpointImplClass:(checkpointImplClass=loadClass("prisato.messaging.CheckpointImpl")));
			}catch(IntrospectionException e){
			  descriptor=new PropertyDescriptor("runtimeMessageDefinition",checkpointImplClass!=null?checkpointImplClass:(checkpointImplClass=loadClass("prisato.messaging.CheckpointImpl")),"getRuntimeMessageDefinition",null);
			}
			descriptor.setDisplayName("Runtime Message Definition");
			descriptors.add(descriptor);


			return (PropertyDescriptor[])descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}



	public MethodDescriptor[] getMethodDescriptors(){
		Vector descriptors=new Vector();
		MethodDescriptor descriptor=null;


		try{
		  // The class is looked up through ClassForName rather than the cache; a
		  // ClassNotFoundException gives an empty array.
		  Class currentClass=ClassForName.forName("prisato.messaging.CheckpointImpl");
		  Method ms[]=currentClass.getMethods();
		}catch(ClassNotFoundException e){
			return new MethodDescriptor[0];
		}
		// Nothing is added to descriptors in this method, so the array returned here is empty.
		return (MethodDescriptor[])descriptors.toArray(new MethodDescriptor[descriptors.size()]);
	}


	private final Image getSmallImage(){
		 // The image is loaded through SimpleBeanInfo.loadImage on the first request and kept. A
		 // missing resource leaves it null, so the load is tried again on the next call.
		 if(smallImage == null) smallImage=loadImage("/prisato/resources/images/action_icons/CheckpointImpl_small.png");
		 return smallImage;
	}

	private final Image getBigImage(){
		 if(bigImage == null) bigImage=loadImage("/prisato/resources/images/action_icons/CheckpointImpl_big.png");
		 return bigImage;
	}

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError, an unchecked error, so the lookup can
	 * run inside field initializers and expressions.
	 */
	static Class loadClass(String className){
	  try {
	     return Class.forName(className);
	  } catch (ClassNotFoundException e){
	     throw new NoClassDefFoundError(e.getMessage());
	  }
	}

	public CheckpointImplBeanInfo(BeanDescriptor bd) {
	 	super();
		// The field initializer has already run, loading the class, before bd is replaced by the
		// given descriptor; the display name and description are not set on this path.
		this.bd = bd;
	}


	public CheckpointImplBeanInfo() {
	 	super();
	 	bd.setDisplayName("Checkpoint");
	 	bd.setShortDescription("note");
	}
}
