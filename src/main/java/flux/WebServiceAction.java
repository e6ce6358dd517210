package flux;

/**
    An action that calls an operation of a web service, described by
    its WSDL, with the method name and arguments set through its
    listener signature. The operation's result becomes the action's
    result.
*/
public interface WebServiceAction extends Action, DynamicMethod
{
    /**
        Returns the location of the web service's WSDL.
    */
    public String getWsdl();

    /**
        Sets the location of the web service's WSDL.
    */
    public void setWsdl(String wsdl);
}
