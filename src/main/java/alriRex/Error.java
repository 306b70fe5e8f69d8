package alriRex;

/**
 * <code>Error</code> class is a  container for storing
 * error messages send from Applets.
 */
public class Error {

  public static class Type {
    String s;
    static int ord = 0;
    int val;
    Type(String s) { this.s = s; val=ord++; }
    // static vars for all possible error types 
    public static final Type INFO = new Type("info");
    public static final Type WARNING = new Type("warning");
    public static final Type ERROR = new Type("error");
    public static final Type FATAL = new Type("fatal");
  }

  /** Type of error message :fatal, error, warning, info */
  Type type;
  
  /** Storage for error message as <code>String</code> */
  String error;
  /** Check if string is error or notification */
  boolean errorSet;
  
  /** Name of module in which error occured */
  String module;

  /** Public access method to error string */
  public String getError() { return error; }
  
  /** Getting method from errorSet string */
  public boolean isErrorSet() { return errorSet; }
  
  /** Setting method from errorSet*/
  public void clearError() { errorSet = false; }


  /** Getting method for module string */
  public String getModule() { return module; }

  /**
   * Set the error string : name of error
   */
  public void set(String string) { error =  string; }

  public void set(String string, Type type) { 
    error =  string; this.type = type;  }


  
  public void setModule(String string) { module =  string; }



}
