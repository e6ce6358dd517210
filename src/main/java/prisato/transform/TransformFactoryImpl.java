/*
 * Builds transforms and file transform actions. Only the actions receive the flow chart given at
 * construction; the two line-ending transforms are created without it.
 */
package prisato.transform;

import flux.transform.DosToUnixTransform;
import flux.transform.FileTransformAction;
import flux.transform.TransformFactory;
import flux.transform.UnixToDosTransform;

import prisato.FlowChartImpl;
import prisato.variables.transform.Dos_To_Unix;
import prisato.variables.transform.Unix_To_Dos;

/**
 * Default implementation of the transform factory.
 *
 */
public class TransformFactoryImpl implements TransformFactory {

    /**
     * Handed to every action this factory creates; the constructor does not check it for null.
     */
    private FlowChartImpl flowChart;

    public DosToUnixTransform makeDosToUnixTransform() {

        return new Dos_To_Unix();
    }

    public FileTransformAction makeFileTransformAction(String name) {

        return new FileTransformActionImpl(flowChart, name);
    }

    public UnixToDosTransform makeUnixToDosTransform() {

        return new Unix_To_Dos();
    }

    public TransformFactoryImpl(FlowChartImpl flowChart) {

        this.flowChart = flowChart;
    }
}
