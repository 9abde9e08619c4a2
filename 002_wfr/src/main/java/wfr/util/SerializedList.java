/*
 * Keeps list elements on disk rather than in memory: each index is a subfolder of the root folder,
 * named by the index padded to five digits, holding one file named by the element's GUID that
 * contains the element's serialized form. Inserts and removals shift later elements by renaming
 * their folders, and size is the number of entries in the root folder. Reads go through getFile,
 * which caches the last index read in lastIndex and lastObject. Each write path sets lastIndex
 * back to -1 so that cache does not outlive a change.
 */
package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SerializedList <E> implements List <E>, Serializable{

	private static final long serialVersionUID = 24543054048325854L;
	private File folder;
	private E lastObject;
	private int lastIndex = -1;

	public SerializedList(File folder) {
		this.folder = folder;
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	/**
	 * Example: 7 becomes "00007". The result must stay plain digits because add and remove parse
	 * folder names back with Integer.parseInt.
	 */
	private static String formatIndex(int i) {
		DecimalFormat df = new DecimalFormat();
	
		df.setGroupingSize(0); // no grouping
		df.setMinimumIntegerDigits(5); // zero-padded to five digits
		return df.format(i);
	}

	private File getIndexFolder(int index) {
		return new File(folder.getAbsolutePath() + File.separatorChar + formatIndex(index));
	}

	private File getIndexFile(int index) {
		File[] deleteFolders = getIndexFolder(index).listFiles();
		File dataFile = null;
		if (deleteFolders.length > 0) {
			dataFile = deleteFolders[0];
		}
		return dataFile;
	}

	/**
	 * The data file is deleted before its folder because File.delete removes a directory only when
	 * it is empty.
	 */
	private boolean removeFile(int index) {
		lastIndex = -1;
		File file = getIndexFile(index);
		if (file != null) {
			file.delete();
		}
		File folder = getIndexFolder(index);
		if (folder != null) {
			folder.delete();
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Elements must implement GUIDInterface, whose GUID names the data file; a failed cast or
	 * write is rethrown as a RuntimeException. The method's own E hides the class's, hence the
	 * suppressed warning.
	 */
	@SuppressWarnings("hiding")
	private <E>  void addFile (E object, int index) {
		lastIndex = -1;
		try {
			File folder = getIndexFolder(index);
			
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File dataFile = new File (folder.getAbsolutePath() + File.separatorChar + ((GUIDInterface)object).getGUID());
			
			FileOutputStream fos = new FileOutputStream (dataFile);
			ObjectOutputStream out = null;
			try {
				out =
					new ObjectOutputStream (fos);
				out.writeObject (object);
			} finally {
				// Closing the object stream also closes fos, so fos is closed directly only when
				// the object stream could not be built.
				if (out != null) out.close(); else fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
	}
	/**
	 * lastIndex is set before reading, so a missing file or a failed read (exceptions are only
	 * printed) caches null for that index until a write resets it.
	 */
	@SuppressWarnings("unchecked")
	private E getFile (int index) {
		if (index == lastIndex) {
			return lastObject;
		} else {
			lastIndex = index;
			E retValue = null;	
			try {
				File dataFile = getIndexFile(index);
				if (dataFile != null) {
					FileInputStream fis = new FileInputStream (dataFile);
					ObjectInputStream in = null;
					Object readValue;
					try {
						in = new ObjectInputStream (fis);
						readValue = in.readObject ();
					} finally {
						if (in != null) {
							in.close ();
						}
						if (fis != null) {
							fis.close();
						}
					}
					retValue = (E)readValue;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			lastObject = retValue;
			return retValue;
		}
	}
	@Override
	public boolean add(Object object) {
		addFile(object, size());
		return true;
	}
	/**
	 * Later folders move up one, highest first, so no rename lands on an existing folder:
	 * inserting at 1 into three elements renames 00002 to 00003, then 00001 to 00002, then writes
	 * 00001.
	 */
	@Override
	public void add(int index, Object object) {
		File[] files = folder.listFiles();
		for (int i=files.length-1; i>=index; i--) {
			File file = getIndexFolder(i);
			File fileMod = new File (file.getParent()+File.separatorChar+formatIndex(Integer.parseInt(file.getName())+1));
			file.renameTo(fileMod);
		}
		addFile((E)object, index);
	}
	@Override
	public boolean addAll(Collection<? extends E> c) {
		return false;
	}
	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		return false;
	}
	@Override
	public void clear() {
		for (int i=size()-1; i >= 0 ; i--) {
			remove (i);
		}
	}
	@Override
	public boolean contains(Object object) {
		return indexOf (object) != -1;
	}
	@Override
	public boolean containsAll(Collection<?> c) {
		return false;
	}
	@Override
	public E get(int index) {
		return getFile (index);
	}
	/**
	 * Matches by comparing each stored file name with the GUID of o, so o must implement
	 * GUIDInterface. Returns the first matching index, or -1.
	 */
	@Override
	public int indexOf(Object o) {
		int index = -1;
		int size = size ();
		for (int i=0; i < size; i++) {
			File indexFile = getIndexFile(i);
			if (indexFile != null && indexFile.getName().equals(((GUIDInterface)o).getGUID())) {
				index = i;
				break;
			}
		}
		return index;
	}
	@Override
	public boolean isEmpty() {
		return size() == 0 ? true : false;
	}
	@Override
	public Iterator<E> iterator() {
		return null;
	}
	@Override
	public int lastIndexOf(Object o) {
		return -1;
	}
	@Override
	public ListIterator<E> listIterator() {
		return null;
	}
	@Override
	public ListIterator<E> listIterator(int index) {
		return null;
	}
	@Override
	public boolean remove(Object o) {
		return remove(indexOf(o)) != null ? true : false;
	}
	/**
	 * Reads the element before deleting it so it can be returned, then renames later folders down
	 * by one: removing index 1 of four renames 00002 to 00001 and 00003 to 00002. A negative
	 * index, such as -1 from indexOf, returns null and changes nothing.
	 */
	@Override
	public E remove(int index) {
		E retValue = null;
		if (index >= 0) {
			retValue = getFile(index);
			if (removeFile(index)) {
				lastIndex = -1;
				File[] files = folder.listFiles();
				if (index < size()) {
					for (int i=index; i < files.length; i++) {
						File file = getIndexFolder(i+1);
						File fileMod = new File (file.getParent()+File.separatorChar+formatIndex(Integer.parseInt(file.getName())-1));
						file.renameTo(fileMod);
					}
				}
			}
		}
		return retValue;
	}
	@Override
	public boolean removeAll(Collection<?> c) {
		return false;
	}
	@Override
	public boolean retainAll(Collection<?> c) {
		return false;
	}
	@Override
	public E set(int index, Object element) {
		return null;
	}
	@Override
	public int size() {
		return folder.list() != null ? folder.list().length : 0;
	}
	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		return null;
	}
	@Override
	public Object[] toArray() {
		return null;
	}
	@Override
	public <T> T[] toArray(T[] a) {
		return null;
	}
}
