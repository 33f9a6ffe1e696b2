package bellano.awt;

import java.awt.Component;

/**
 * One tab of a TabPanel: its title and the component it shows.
 */
public class TabItem
{
	public	String		title;
	public	Component	component;
	public	boolean		enabled = true;

	public TabItem(String title, Component component)
		{
		this.title = title;
		this.component = component;
		}
}
