package ixtedex.modeler;

import java.util.List;

/**
 * Java code run by a function of the modeler.
 *
 * @see LSPModeler#createFunction(String, LSPFunctor)
 */
public interface LSPFunctor {
  LSPValue call(LSPModeler modeler, List<LSPValue> arguments);
}
