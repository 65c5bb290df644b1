// Stand-in for materialscrollbar's ICustomAdapter (the library is not served by any registry
// here): an adapter that gives the scroll bar's indicator its text for an element.
package com.turingtechnologies.materialscrollbar;

public interface ICustomAdapter {
    String getCustomStringForElement(int element);
}
