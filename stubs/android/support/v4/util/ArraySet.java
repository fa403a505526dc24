// Stand-in for the support library's ArraySet: a plain java.util set under the support name.
package android.support.v4.util;

public class ArraySet<E> extends java.util.LinkedHashSet<E>
{
}
