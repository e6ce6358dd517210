/*
 * Holds a ReportImpl reference set once at construction; init does nothing.
 */
package prisato;

final class ReportImplClosure
{
	private final ReportImpl report;

	ReportImplClosure(ReportImpl r) {
		this.report = r;
		init(r);
	}
	private final void init(ReportImpl r) {}
}
