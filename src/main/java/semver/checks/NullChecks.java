package semver.checks;

import app.util.Strings;

import java.util.Arrays;

public class NullChecks {
	
    /**
     * <p>Assert that the specified argument is not {@code null}; if it is, throw {@link NullPointerException}.
     * The exception message names the calling method and the given {@code parameterName}:
     * <br>{@code Parameter specified as non-null is null: method <class>.<method>, parameter <parameterName>}
     *
     * @param object Any object you wish to verify is not {@code null}.
     * @param parameterName the parameter name to insert into the exception message if {@code object} is {@code null}
     * @throws NullPointerException if {@code object} is {@code null}
     */
	
	public static void checkNotNullParameter(Object object, String parameterName) {
        if (object == null) {
            StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            // [0] is this method, so [1] is the method that called the check, on the JVM and on
            // Android alike. Calling it through one more helper would put the helper in the message.
            StackTraceElement caller = stackTrace[1];

            NullPointerException nullParamException =
                new NullPointerException("Parameter specified as non-null is null: " +
                    "method " + caller.getClassName() + "." + caller.getMethodName() +
                    ", parameter " + parameterName);

            sanitizeStackTrace(nullParamException);

            throw nullParamException;
        }
    }
	
    /**
     * Drops every frame up to and including the last one from this class, so the trace starts
     * where the check was called. With no such frame the index stays -1 and the whole trace is
     * kept.
     */
    private static <T extends Throwable> T sanitizeStackTrace(T throwable) {
        String name = NullChecks.class.getName();
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int size = stackTrace.length;
        int lastIntrinsic = -1;
        for (int i = 0; i < size; i++) {
            String className = stackTrace[i].getClassName();
            if (name.equals(className)) 
            {
                lastIntrinsic = i;
            }
        }

        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, lastIntrinsic + 1, size));
        return throwable;
    }
    
    /**
     * Static helpers only, so no instances are made.
     */
    private NullChecks() {
    }

	public static void checkNotNull(Object object, String name){
		if(object == null){
			final NullPointerException e = new NullPointerException(Strings.concat(name, " must not be null"));
			sanitizeStackTrace(e);
			throw e;
		}
	}
	

}
