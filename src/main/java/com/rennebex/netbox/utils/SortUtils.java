/*
 * Sorting helpers for lists of ResultFileInfo that reorder the given list in place and return that
 * same list. The date-based sorts exchange elements pairwise after parsing a field with DateUtils.
 * sortAll hands the work to the reflective sortList and flips a static direction flag, so
 * consecutive calls alternate between descending and ascending.
 */
package com.rennebex.netbox.utils;

import com.google.common.base.Optional;
import com.rennebex.netbox.bean.ResultFileInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class SortUtils {
    /**
     * Holds "desc" after an odd number of sortAll calls and null after an even number; being
     * static, it is shared by every caller.
     */
    private static String sort = null;

    public static Collection<ResultFileInfo> sortName(String sortByName, List<ResultFileInfo> Mylist) {
        int ii;
        // fromNullable(...).isPresent() is only a non-null check; a null list skips sorting and
        // null is returned.
        if (Optional.fromNullable(Mylist).isPresent()) {
            ResultFileInfo objects = new ResultFileInfo();
            for (ii = 0; ii < Mylist.size(); ii++) {
                for (int j = 0; j < ii; j++) {
                    // Each item's name is parsed with sortByName via DateUtils.getFormatDate, and
                    // the item at ii is swapped with any earlier one whose date is later, leaving
                    // ascending order: dates 3,1,2 become 1,3,2 at ii=1 and 1,2,3 at ii=2.
                    if (DateUtils.getFormatDate(sortByName, Mylist.get(ii).getName()).before(DateUtils.getFormatDate(sortByName, Mylist.get(j).getName()))) {
                        objects = Mylist.get(ii);
                        Mylist.set(ii, Mylist.get(j));
                        Mylist.set(j, objects);
                    }
                }
            }
        }
        return Mylist;
    }

    public static Collection<ResultFileInfo> sortDate(String sortByDate, List<ResultFileInfo> Mylist) {
        if (Optional.fromNullable(Mylist).isPresent()) {
            ResultFileInfo objects = new ResultFileInfo();
            for (int i = 0; i < Mylist.size(); i++) {
                for (int j = 0; j < i; j++) {
                    // Same pairwise ascending exchange as sortName, but each item's getDate()
                    // value is parsed with sortByDate.
                    if (DateUtils.getFormatDate(sortByDate, Mylist.get(i).getDate()).before(DateUtils.getFormatDate(sortByDate, Mylist.get(j).getDate()))) {
                        objects = Mylist.get(i);
                        Mylist.set(i, Mylist.get(j));
                        Mylist.set(j, objects);
                    }
                }
            }
        }
        return Mylist;
    }

    // Toggles between descending and ascending order on each call
    public static Collection<ResultFileInfo> sortAll(List<ResultFileInfo> collection, String key) {
        if (sort == null) {
            sort = "desc";
            sortList(collection, key, "desc");
        } else {
            sort = null;
            sortList(collection, key, null);
        }

        return collection;
    }

    public static Collection<ResultFileInfo> sortTest(List<ResultFileInfo> objects) {
        if (Optional.fromNullable(objects).isPresent()) {
            objects.sort(Comparator.comparing(ResultFileInfo::getTest));
        }
        return objects;
    }

    public static Collection<ResultFileInfo> sortPort(List<ResultFileInfo> objects) {
        if (Optional.fromNullable(objects).isPresent()) {
            objects.sort(Comparator.comparing(ResultFileInfo::getTest));
        }
        return objects;
    }

    // Sorts by the string value of the named getter, read via reflection
    public static <E> E sortList(List<E> collection, String key, String sort){
        collection.sort(new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                int back = 0;
                Method m1;
                try {
                    m1 = o1.getClass().getMethod(key);
                    Method m2 = o2.getClass().getMethod(key);
                if ("desc".equals(sort)) {
                    back = m2.invoke(o2).toString().compareTo(m1.invoke(o1).toString());
                } else {
                    back = m1.invoke(o1).toString().compareTo(m2.invoke(o2).toString());
                }

                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    System.out.println(e);
                }

                return back;
            }
        });
    // The list itself is returned, cast to E; sortAll ignores this value and returns the list it
    // passed in.
    return (E) collection;
    }
}
