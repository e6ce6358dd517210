/*
 * Holds one ReportImpl, fixed by the constructor; init is empty.
 */
package prisato;

final class ReportImplClosure4
{
	private final ReportImpl report;

	ReportImplClosure4(ReportImpl r) {
		this.report = r;
		init(r);
	}
	private final void init(ReportImpl r) {}
}
