/*
 * Wraps a ReportImpl reference assigned at construction; init does nothing.
 */
package prisato;

final class ReportImplClosure5
{
	private final ReportImpl report;

	ReportImplClosure5(ReportImpl r) {
		this.report = r;
		init(r);
	}
	private final void init(ReportImpl r) {}
}
