/*
 * Runs one background job chosen by the constructor used: evaluating a script string through the
 * browser, initializing a scene builder's nodes or loading a URL into a node. The first two
 * constructors start the thread at once. run uses browser, sceneLoader or node, whichever it finds
 * set first, in that order.
 */
package prirafen;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

class LoaderThread extends Thread
{
	private prirafen3d browser;
	private AbstractNode node = null;
	private SceneBuilder sceneLoader = null;
	private String url = null;

	LoaderThread(SceneBuilder sceneLoaderParam)
	{
		sceneLoader = sceneLoaderParam;
		start();
	}

	LoaderThread(AbstractNode nodeParam, String u)
	{
		node = nodeParam;
		url = u;
		start();
	}

	// not started here; the caller starts the thread
	LoaderThread(String u, prirafen3d browserParam)
	{
		url = u;
		browser = browserParam;
	}

	/**
	 * The GZIPInputStream constructor reads the header, so input that is not gzip fails here with
	 * an IOException.
	 */
	protected static final InputStream decompressStream(InputStream is)
		throws IOException
	{
		return new GZIPInputStream(is);
	}


	public void run()
	{
		if (browser != null)
			browser.evalJavaScript(url);
		else if (sceneLoader != null)
			sceneLoader.initializeNodes();
		else if (node != null)
			node.loadUrl(url);
	}

}
