/*
 * Mutable record of one intercepted method call. The constructor fixes the method name, arguments,
 * parameter types, result type, transaction id, engine name and user. Namespace, result and
 * exception start null and are filled in later through setters, and the transaction id can be
 * replaced. The event classes read the record through its getters.
 */
package prisato.logging.audittrail.client;

public class CallData {

   private String engineName;
   private String namespace;
   private String methodName;
   private Class[] types;
   private Object[] args;
   private String transactionId;
   private Object result;
   private Class resultType;
   private Exception exception;
   private String username;

   public String getEngineName() {
      return engineName;
   }

   public String getNamespace() {
      return namespace;
   }

   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }

   public String getTransactionId() {
      return transactionId;
   }

   public Object getResult() {
      return result;
   }

   public void setResult(Object result) {
      this.result = result;
   }

   public Class getResultType() {
      return resultType;
   }

   public Exception getException() {
      return exception;
   }

   public String getUsername() {
      return username;
   }

   /**
    * The exception stored here is what ExitingMethodWithErrorEventImpl hands back as its
    * throwable.
    */
   public void setException(Exception exception) {
      this.exception = exception;
   }

   /**
    * @return the methodName
    */
   public String getMethodName() {
      return methodName;
   }

   /**
    * @return the args
    */
   public Object[] getArgs() {
      return args;
   }

   /**
    * @return the types
    */
   public Class[] getTypes() {
      return types;
   }

   public void setTransactionId(String transactionId) {
      this.transactionId = transactionId;
   }

   /**
    * The args and types arrays are kept by reference, not copied, so later changes made by the
    * caller show through getArgs and getTypes.
    */
   public CallData(String methodName, Object[] args, Class[] types, Class resultType, String transactionId, String engineName, String username) {
      this.methodName = methodName;
      this.args = args;
      this.types = types;
      this.resultType = resultType;
      this.transactionId = transactionId;
      this.engineName = engineName;
      this.username = username;
   }

}
