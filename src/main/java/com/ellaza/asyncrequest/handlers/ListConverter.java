/*
 * Converts each element of a list with the item handler and returns a new list sorted by the
 * results' natural order. For example, items converted to 3, 1, 2 come back as [1, 2, 3]. The
 * input list is not modified.
 */
package com.ellaza.asyncrequest.handlers;

import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.ResultHandler;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListConverter<T, Result extends Comparable<Result>> implements ResultHandler<List<T>, List<Result>> {

    private ResultHandler<T, Result> mListItemConverter;

    public ListConverter(ResultHandler<T, Result> listItemConverter) {
        mListItemConverter = listItemConverter;
    }

    @Override
    public List<Result> handle(ExecutionContext context, List<T> rawResult) throws ResponseException, RequestCanceledException {
    	// Presized to the input length. A null input list throws NullPointerException here.
    	ArrayList<Result> result = new ArrayList<Result>(rawResult.size());
        for (T item : rawResult) {
            // An exception from any item aborts the whole conversion, and the partial list is
            // discarded.
            result.add(mListItemConverter.handle(context, item));
        }
        // An empty input returns an empty list without sorting.
        if (result.size() > 0)
            Collections.sort(result);
        return result;
    }

}
