/*
 * Stand-in for the flow chart image renderer (a drawing program of its own): a plain image that
 * names the flow chart, so UiFactory.renderFlowChartAsImage writes a real PNG, GIF or SVG.
 */
package prisato.ui;

import flux.FlowChart;
import flux.ui.ImageType;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class FlowChartImageRenderer {

    static void render(FlowChart flowChart, ImageType type, OutputStream os) throws IOException {
        String name = String.valueOf(flowChart.getName());
        if (type == ImageType.SVG) {
            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"60\">"
                + "<rect x=\"1\" y=\"1\" width=\"398\" height=\"58\" fill=\"white\" stroke=\"black\"/>"
                + "<text x=\"10\" y=\"35\">" + name.replace("&", "&amp;").replace("<", "&lt;") + "</text></svg>";
            os.write(svg.getBytes(StandardCharsets.UTF_8));
            os.flush();
            return;
        }
        BufferedImage image = new BufferedImage(400, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 60);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, 399, 59);
        g.drawString(name, 10, 35);
        g.dispose();
        ImageIO.write(image, type == ImageType.GIF ? "gif" : "png", os);
        os.flush();
    }
}
