/*
 * Supplies one shared Editable.Factory whose newEditable wraps the source in a
 * CharSequenceEditable, so text created through it gets that type.
 */
package unnamed;

import android.text.Editable;

public class EditableFactory extends Editable.Factory
{
	private static final EditableFactory INSTANCE = new EditableFactory();

	public static EditableFactory getInstance ()
	{
		return INSTANCE;
	}
	
	public CharSequenceEditable createEditable (CharSequence source)
	{
		return new CharSequenceEditable(source);
	}
	
	@Override
	public Editable newEditable (CharSequence source)
	{
		return createEditable(source);
	}
}
