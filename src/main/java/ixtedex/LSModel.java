package ixtedex;

/**
 * Mathematical model of an IxteDex environment.
 */
public class LSModel {
	final IxteDex ls;

	LSModel(IxteDex ls) {
		this.ls = ls;
	}
}
