package prisato.util;

import java.util.Locale;

/**
 * Describes a change from one locale to another, passed to
 * LocaleChangeListeners
 * 
 */
public class LocaleChangeEvent
{
	protected Locale oldLocale;
	protected Locale newLocale;

	/**
	 * Accessor
	 * 
	 * @return The old locale
	 */
	public Locale getOldLocale()
	{
		return oldLocale;
	}

	/**
	 * Accessor
	 * 
	 * @return The new locale
	 */
	public Locale getNewLocale()
	{
		return newLocale;
	}

	/**
	 * 
	 * @param oldLocale The old locale
	 * @param newLocale The new locale
	 */
	public LocaleChangeEvent(Locale oldLocale,
							 Locale newLocale)
	{
		// Stored as passed with no null check, so either locale may be null.
		this.oldLocale = oldLocale;
		this.newLocale = newLocale;
	}
	
}
