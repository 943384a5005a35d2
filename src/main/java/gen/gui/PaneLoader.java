/*
 * Loads an FXML view and its controller lazily, on the first call to getView or getController,
 * using the given resource bundle. If the controller is Observable and an observer was supplied,
 * the observer is registered on it. A failed load leaves both view and controller null, so
 * isLoaded stays false and the next getter call tries again.
 */
package gen.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

import belrivio.PRINT;

public class PaneLoader<T> {

	private final String path;
	private final ResourceBundle rb;
	private final Observer observer;
	private T ctrl = null;
	private Node pane = null;


	/**
	 * Subclasses can override this to supply the FXML from elsewhere; a missing classpath resource
	 * throws from requireNonNull, which load catches.
	 */
	protected InputStream getInputStream(String path) throws IOException {
		return Objects.requireNonNull(getClass().getResource(path)).openStream();
	}

	public PaneLoader(String path, ResourceBundle rb) {
		this(path, rb, null);
	}

	public PaneLoader(String path, ResourceBundle rb, Observer observer) {
		this.path = path;
		this.rb = rb;
		this.observer = observer;
	}

	@SuppressWarnings("unchecked")
	private void load() {
		try (InputStream is = getInputStream(path)) {
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(rb);
			if (is == null) {
				throw new IOException(path + " not found!");
			}
			pane = loader.load(is);
			ctrl = loader.getController();
			if (observer != null && ctrl != null && ctrl instanceof Observable) {
				((Observable) ctrl).addObserver(observer);
			}
		} catch (Exception e) {
			e.printStackTrace();
			PRINT.LN("ERROR: FXML " + path + " not loaded!");
			pane = null;
			ctrl = null;
		}
	}


	public Node getView() {
		if (!isLoaded())
			load();
		return pane;
	}

	public T getController() {
		if (!isLoaded())
			load();
		return ctrl;
	}

	public boolean isLoaded() {
		return null != pane;
	}


}
