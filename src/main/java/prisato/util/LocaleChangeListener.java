package prisato.util;

/**
 * This is an implementable listener for locale changes.
 * 
 */
public interface LocaleChangeListener
{
	/**
	 * This is called when the locale is changed.
	 * 
	 * @param localeChangeEvent
	 *            The details of the locale change.
	 */
	public void localeChanged(LocaleChangeEvent localeChangeEvent);
}
