/*
 * Loads the audit-trail message bundle on construction through the inherited pushBundle.
 */
package prisato.util;

public class AuditTrailTranslator extends Translator
{
	public AuditTrailTranslator ()
	{
		pushBundle("prisato.resources.audittrail_messagebundle");
	}
}
