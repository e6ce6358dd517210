package flux.ui;

import flux.EngineException;
import flux.FlowChart;
import flux.bpm.BusinessProcessTrigger;

import java.io.OutputStream;
import java.util.List;

/**    <p>
 *     Factory used to create some popular UI elements for flux
 *     Warning: To use this interface, {prisato}/xls/*.jar must be included in your CLASSPATH
 * </p>
 *
 */

public interface UiFactory
{
  /**
   * 	<p>
   *     Returns HTML encoded string representing the flowchart activity and the options for the business process.
   * </p>
   *
   * @param flowchart
   * @param bpt
   * @throws EngineException
   */
  public String renderBusinessProcessForm(FlowChart flowchart, BusinessProcessTrigger bpt) throws EngineException;

  /**
   *    This is used by users that have access to the project folder and are interested in putting the BPT test page in their webapp to overide the
   * other one.  Or alternatly, they have also migrated to using file based rather than the default database storage.
   * @param flowchart
   * @param bpt
   * @param title1 Used if insert/update form is shown.  This string will appear before "Add New" or "Add";
   * @param title2 Used if insert/update form is shown.  This string will appear after "Add New" or "Add";
   * @return The HTML for the form;
   */
  public String renderBusinessProcessForm( FlowChart flowchart, BusinessProcessTrigger bpt, String title1, String title2, java.util.List parameterValues, boolean hasEditButton ) throws EngineException;

  /**    <p>
     * Renders the flowchart as an image
     * </p>
     *
     * @param flowchart The flowchart to render
     * @param type The byte stream type
     * @param os The stream which to write the image out to
     * @throws EngineException
     */
  public void renderFlowChartAsImage( FlowChart flowchart, ImageType type, OutputStream os ) throws EngineException;

  /**
   * 	<p>
   * 	Creates a swing based ({@link TimeExpressionEditor}) editor.  This
   * 	factory method exists so that we do not dubplicate code for plugin-based
   * 	GUI steps.
   * </p>
   */
  public TimeExpressionEditor makeTimeExpressionEditor();

  /**
   * 	<p>
   *     Creates a swing based {@link BusinessIntervalEditor} editor.  This
   *     factory method exists so that we do not dubplicate code for plugin-based
   *     GUI steps.
   * </p>
   */
  public BusinessIntervalEditor makeBusinessIntervalEditor();

  /**
   * Creates the standalone development GUI; nothing is shown until run is called.
   */
  public StandaloneGui makeStandaloneGui();
}
