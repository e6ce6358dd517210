/*
 * Keeps a ReportImpl set at construction; its init body is empty.
 */
package prisato;

final class ReportImplClosure2
{
	private final ReportImpl report;

	ReportImplClosure2(ReportImpl r) {
		this.report = r;
		init(r);
	}
	private final void init(ReportImpl r) {}
}
