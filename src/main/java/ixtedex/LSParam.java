package ixtedex;

import java.io.PrintStream;

/**
 * Parameters of an IxteDex environment.
 */
public class LSParam {
	private final IxteDex ls;

	LSParam(IxteDex ls) {
		this.ls = ls;
	}

	/**
	 * Sets the stream that receives the solver's log.
	 *
	 * @param stream the stream to be used. If null, there will be no log.
	 */
	public void setLogWriter(PrintStream stream) {
		ls.checkEnv();
		// Like the modeler's streams: the hook is kept in the environment's hooks until it is deleted.
		long hook = EntryPoint.createNativeStreamWriterHook(txt -> {
			if (stream != null)
				stream.print(EntryPoint.decodeString(txt));
		});
		ls.hooks.add(hook);
		EntryPoint.setLogWriter(ls.solverPtr, hook);
	}
}
