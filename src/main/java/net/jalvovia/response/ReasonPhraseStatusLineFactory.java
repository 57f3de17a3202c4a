package net.jalvovia.response;

import cz.msebera.android.httpclient.message.BasicHttpResponse;

import java.util.Locale;

import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.Args;
import cz.msebera.android.httpclient.ReasonPhraseCatalog;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseFactory;
import cz.msebera.android.httpclient.ProtocolVersion;
import cz.msebera.android.httpclient.impl.EnglishReasonPhraseCatalog;
import cz.msebera.android.httpclient.message.BasicStatusLine;

/**
 * Builds responses whose reason phrases come from a catalog, localized with getLocale().
 */
public class ReasonPhraseStatusLineFactory implements HttpResponseFactory {

    /** A shared instance of this class, which uses {@code EnglishReasonPhraseCatalog.INSTANCE}. */
    public static final ReasonPhraseStatusLineFactory INSTANCE = new ReasonPhraseStatusLineFactory();

    /** The reason phrase catalog used for new responses. */
    protected final ReasonPhraseCatalog catalog;


    /**
     * Creates a new factory that uses the given reason phrase catalog.
     *
     * @param catalog   the reason phrase catalog.
     */
    public ReasonPhraseStatusLineFactory(ReasonPhraseCatalog catalog) {
        // Rejects a null catalog up front, so newHttpResponse never sees one.
        this.catalog = Args.notNull(catalog, "Reason phrase catalog");
    }

    public ReasonPhraseStatusLineFactory() {
        this(EnglishReasonPhraseCatalog.INSTANCE);
    }

    @Override
    public HttpResponse newHttpResponse(final ProtocolVersion version, final int status, final HttpContext context) {
        // The reason phrase is looked up in the catalog for the locale of this response.
        Args.notNull(version, "HTTP version");
        final Locale locale = getLocale(context);
        final StatusLine statusLine = new BasicStatusLine(version, status, catalog.getReason(status, locale));
        return new BasicHttpResponse(statusLine, catalog, locale);
    }

    @Override
    public HttpResponse newHttpResponse(final StatusLine statusLine, final HttpContext context) {
        // A null status line fails here instead of inside the response.
        Args.notNull(statusLine, "Status line");
        return new BasicHttpResponse(statusLine, catalog, getLocale(context));
    }


    /**
     * Determines the locale of the response.
     * The implementation in this class always returns the default locale.
     *
     * @param context  the context from which to determine the locale
     *
     * @return the locale for the response, never {@code null}
     */
    protected Locale getLocale(final HttpContext context) {
        // Subclasses may override to derive the locale from the context.
        return Locale.getDefault();
    }
}
