package flux.ui;

/**    <p>
 * 	Used by rendering methods found in {@link UiFactory} that allow you create different types of images of the flowchart
 * 	graph.  States are represented by each node in the graph and dependencies as the edges.
 * </p>
 *
 * @see UiFactory#renderFlowChartAsImage
 *
 */
public class ImageType
{
	/**
	 * Type-safe enum: each format is a single instance, so two values match by reference.
	 */
	public static final ImageType PNG = new ImageType();
	public static final ImageType GIF = new ImageType();
	public static final ImageType SVG = new ImageType();
	/**
	 * A private constructor stops any other formats beyond PNG, GIF and SVG from being made.
	 */
	private ImageType()
	{
	}
}
