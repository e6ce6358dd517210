package flux;

/**
    An action that ends its flowchart in error. The message
    describes the error.
*/
public interface ErrorAction extends Action
{
    /**
        Returns the error message.
    */
    public String getMessage();

    /**
        Sets the error message.
    */
    public void setMessage(String message);
}
