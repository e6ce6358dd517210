/*
 * Stores a ReportImpl passed at construction; init performs no work.
 */
package prisato;

final class ReportImplClosure3
{
	private final ReportImpl report;

	ReportImplClosure3(ReportImpl r) {
		this.report = r;
		init(r);
	}
	private final void init(ReportImpl r) {}
}
