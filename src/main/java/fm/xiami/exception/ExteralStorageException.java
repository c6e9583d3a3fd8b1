/*
 * Checked exception carrying a message; ImageLoader catches it when building a path, and its
 * constructor declares it without throwing it.
 */
package fm.xiami.exception;

/**
 * 当没有映射内部存储器，或者无法用于读写的时候，抛出此异常
 * @ClassName: ExteralStorageException 
 * 
 */
public class ExteralStorageException extends Exception {
	private static final long serialVersionUID = -5761176468409777835L;

	public ExteralStorageException(String msg)
	{
		super(msg);
	}
}
