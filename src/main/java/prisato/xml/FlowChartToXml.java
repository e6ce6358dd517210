/*
 * Writes one flow chart, a list, or an iterator of flow charts to an output stream as XML, leaving
 * the header, each chart's body and the footer to subclasses. Each public convert wraps its source
 * in a private ToXml strategy. convertFlowChart then writes the header, lets the strategy append
 * each chart, and writes the footer, in that order. When requested, verification runs on each
 * chart just before it is appended. Checked exceptions from any step are rethrown wrapped in
 * EngineException.
 */
package prisato.xml;

import flux.EngineException;
import flux.FlowChart;
import flux.FlowChartIterator;
import flux.file.FileActionException;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Handles iterating through potential lists of flow charts and converting to xml.
 */
public abstract class FlowChartToXml {

    /**
     * Only this overload lets callers leave out the XML declaration and doctype; the list and
     * iterator forms always pass true. A null chart produces a header and footer with no body.
     */
    public final void convert(FlowChart fc, OutputStream os, boolean verify, boolean appendXmlAndDocTypeTag) throws EngineException {
        convertFlowChart(new SingleFlowChartToXml(fc, verify), os, appendXmlAndDocTypeTag);
    }

    public final void convert(List flowChartList, OutputStream os, boolean verify) throws EngineException {
        convertFlowChart(new ListToXml(flowChartList, verify), os, true);
    }

    public final void convert(FlowChartIterator result, OutputStream os, boolean verify) throws EngineException {
        convertFlowChart(new ResultSetToXml(result, verify), os, true);
    }

    /**
     * If a step throws, the footer is not written, so the stream may hold a partial document; os
     * is never closed here.
     */
    private final void convertFlowChart(ToXml el, OutputStream os, boolean appendXmlAndDocTypeTag) throws EngineException {
        try {
            appendHeader(os, appendXmlAndDocTypeTag);
            el.toXml(os);
            appendFooter(os);
        } catch (IOException e) {
            throw new EngineException(e);
        } catch (ParserConfigurationException e) {
            throw new EngineException(e);
        } catch (IllegalAccessException e) {
            throw new EngineException(e);
        } catch (InvocationTargetException e) {
            throw new EngineException(e);
        } catch (FileActionException e) {
            throw new EngineException(e);
        }
    }

    protected abstract void appendFooter(OutputStream os) throws IOException;

    protected abstract void appendFlowChart(FlowChart fc, OutputStream os)
        throws ParserConfigurationException, IOException, IllegalAccessException,
        InvocationTargetException, EngineException;

    protected abstract void appendHeader(OutputStream os, boolean appendXmlAndDocTypeTag) throws IOException;

    private class SingleFlowChartToXml extends ToXml {
        private FlowChart fc;

        public SingleFlowChartToXml(FlowChart fc, boolean verify) {
            super(verify);
            this.fc = fc;
        }

        void toXml(OutputStream os)
            throws EngineException, ParserConfigurationException,
            IllegalAccessException, IOException, InvocationTargetException, FileActionException {
            if (fc != null) {
                verify(fc);
                appendFlowChart(fc, os);
            }
        }
    }

    private class ResultSetToXml extends ToXml {
        private FlowChartIterator result;

        public ResultSetToXml(FlowChartIterator result, boolean verify) {
            super(verify);
            this.result = result;
        }

        void toXml(OutputStream os)
            throws EngineException, ParserConfigurationException,
            IllegalAccessException, IOException, InvocationTargetException, FileActionException {
            while (result.hasNext()) {
                FlowChart fc = result.next();
                // verify is called before the null check, but it ignores null itself, so null
                // entries are skipped without error. Example: entries [A, null, B] append A and
                // then B.
                verify(fc);
                // skip entries that have no flow chart
                if (fc == null) {
                    continue;
                }
                appendFlowChart(fc, os);
            }
        }
    }

    private class ListToXml extends ToXml {
        private List list;

        public ListToXml(List list, boolean verify) {
            super(verify);
            this.list = list;
        }

        void toXml(OutputStream os)
            throws EngineException, ParserConfigurationException,
            IllegalAccessException, IOException, InvocationTargetException, FileActionException {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                // The cast throws ClassCastException if the list holds an element that is not a
                // FlowChart.
                FlowChart fc = (FlowChart) it.next();
                verify(fc);
                // skip entries that have no flow chart
                if (fc == null) {
                    continue;
                }
                appendFlowChart(fc, os);
            }
        }
    }

    private abstract class ToXml {
        private boolean verify;

        public ToXml(boolean verify) {
            this.verify = verify;
        }

        abstract void toXml(OutputStream os)
            throws EngineException, ParserConfigurationException, IllegalAccessException,
            IOException, InvocationTargetException, FileActionException;

        protected void verify(FlowChart fc) throws EngineException, FileActionException {
            // With verify false, no chart is checked. With it true, a chart whose verify() throws
            // stops the conversion after earlier charts have already been written.
            if (verify && fc != null) {
                fc.verify();
            }
        }
    }

}
