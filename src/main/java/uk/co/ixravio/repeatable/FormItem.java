package uk.co.ixravio.repeatable;

import android.content.Context;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;

import uk.co.ixravio.data.network.Postdata;

/**
 * Base of a form entry: builds its view, checks input and supplies name/value pairs to send. Items
 * are Serializable, so keep serialVersionUID unchanged for saved items to load.
 */
public abstract class FormItem implements Serializable {
    private static final long serialVersionUID = -362661308116283436L;

    /**
     * Gets an Android View that describes this item
     *
     * @return The view
     */
    public abstract View getView(Context context);

    /**
     * Validates the data entered into this item
     *
     * @return Valid data?
     */
    public abstract boolean validate();

    /**
     * Retrieves the Postdata object for transmission to the server.
     *
     * @return The Postdata
     */
    public abstract ArrayList<Postdata> getPostdata();

    /**
     * Gets the associated name for this item
     *
     * @return The name
     */
    public abstract String getName();
}
