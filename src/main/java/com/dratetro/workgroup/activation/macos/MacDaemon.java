/*
 * Represents one launchd plist as an activatable. The constructor parses the XML for its label,
 * display name and description, and start and stop pass the file name to the shared control
 * manager. Status comes from the manager's loaded-label set combined with two local flags: a
 * requested start shows as starting until the label appears, and a requested stop shows as
 * stopping until it disappears. Dependencies, workgroups and start type are fixed values, and
 * setStartType has no effect.
 */
package com.dratetro.workgroup.activation.macos;

import com.dratetro.workgroup.activation.AbstractActivatableStatus;
import com.dratetro.workgroup.activation.ActivatableStartType;
import com.dratetro.workgroup.activation.ActivatableStatusType;
import com.dratetro.workgroup.activation.ActivationException;
import com.dratetro.workgroup.activation.IActivatable;
import com.dratetro.workgroup.activation.IActivatableStatus;
import com.dratetro.workgroup.discovery.WorkgroupID;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MacDaemon implements IActivatable
{
	public MacDaemon(File plist)
	{
		m_plistName = plist.getName();
		m_displayName = m_plistName;
		// Defaults that remain when parsing fails or a key is absent; the display name falls back
		// to the file name.
		m_description = "(None)";
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Turning off external entities stops the parser from fetching content that a plist
			// refers to.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(plist);
			
			//The plist dict alternates key and value elements.
			Node dict = doc.getElementsByTagName("dict").item(0);
			NodeList children = dict.getChildNodes();
			List<Node> elements = new ArrayList<Node>();
			for(int c = 0; c < children.getLength(); c++)
			{
				if(children.item(c).getNodeType() == Node.ELEMENT_NODE)
				{
					elements.add(children.item(c));
				}
			}
			
			int nElts = elements.size();
			// Pairs are read by index over the element children only; an odd
			// count would make value null on the last pass.
			for(int i = 0; i < nElts; i += 2)
			{
				Node key = elements.get(i);
				Node value = i + 1 < nElts ? elements.get(i+1) : null;
				
				String keyName = key.getChildNodes().item(0).getNodeValue();

				// The value's text is taken from its first child node, for example the string
				// inside the element that follows the Label key.
				if(keyName.equals("Label"))
				{
					m_label = value.getChildNodes().item(0).getNodeValue();				
				}

				if(keyName.equals("com.dratetro.DisplayName"))
				{
					m_displayName = value.getChildNodes().item(0).getNodeValue();				
				}

				if(keyName.equals("com.dratetro.Description"))
				{
					m_description = value.getChildNodes().item(0).getNodeValue();				
				}
			}
		}
		catch(Exception e)
		{
			// After any failure the remaining fields keep their defaults and m_label may stay
			// null, which isLoaded then looks up as is.
			System.out.println("Yoo Looz!");
		}
	}
	
	public String getDisplayName() throws ActivationException
	{
		return m_displayName;
	}

	public String getDescription() throws ActivationException
	{
		return m_description;
	}
	
	public List<IActivatable> getDependencies() throws ActivationException
	{
		return new ArrayList<IActivatable>();
	}
	
	public List<IActivatable> getDependents() throws ActivationException
	{
		return new ArrayList<IActivatable>();
	}

	public ActivatableStartType getStartType() throws ActivationException
	{
		return ActivatableStartType.automatic;
	}
	
	public WorkgroupID[] getWorkgroups() throws ActivationException
	{
		return new WorkgroupID[0];
	}

	public void setStartType(ActivatableStartType startType) throws ActivationException
	{
	}

	public void start() throws ActivationException
	{
		DaemonControlManager.getInstance().start(m_plistName);
		// Marks a start as pending, so getStatus reports starting until the list thread records
		// the label.
		m_started = true;
	}

	public void stop() throws ActivationException
	{
		DaemonControlManager.getInstance().stop(m_plistName);
		// Marks a stop as pending, so getStatus reports stopping while the label is still listed.
		m_stopped = true;
	}

	public IActivatableStatus getStatus() throws ActivationException
	{
		boolean loaded = DaemonControlManager.getInstance().isLoaded(m_label);
		
		// Example: after start() with the label not yet listed, the result is starting; once it is
		// listed, the result is active. After stop() with the label still listed, the result is
		// stopping; once it is gone, the result is inactive.
		if(loaded)
		{
			if(m_stopped)
			{
				return new AbstractActivatableStatus(ActivatableStatusType.stopping);
			}
			else
			{
				// Clears the pending start once the daemon is seen loaded, so a later unload from
				// elsewhere reads as inactive, not starting.
				m_started = false;
				return new AbstractActivatableStatus(ActivatableStatusType.active);
			}
		}
		else
		{
			if(m_started)
			{
				return new AbstractActivatableStatus(ActivatableStatusType.starting);	
			}
			else
			{
				// Clears the pending stop once the daemon is seen unloaded, so a later load reads
				// as active, not stopping.
				m_stopped = false;
				return new AbstractActivatableStatus(ActivatableStatusType.inactive);
			}
		}
	}
	
	private String m_plistName;
	private String m_label;
	private String m_displayName;
	private String m_description;
	
	private boolean m_started;
	private boolean m_stopped;
}
