/*
 * Parses a JSON array read from a Reader into a List of the configured element class using
 * Jackson. The instances share one static ObjectMapper unless one is supplied. The reader is
 * always closed after parsing, and parse or I/O failures are wrapped in ResponseException with
 * error code 0.
 */
package com.ellaza.asyncrequest.handlers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.ResultHandler;
import com.ellaza.asyncrequest.exceptions.ResponseException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class JacksonJSONListParser<T> implements ResultHandler<Reader, List<T>> {
	
	/**
	 * Shared across all instances built with the one-argument constructor; reconfiguring it
	 * affects them all.
	 */
	private static final ObjectMapper sMapper = new ObjectMapper();
	
	private Class<? extends T> mClazz;
	private ObjectMapper mMapper;
	
	public JacksonJSONListParser(Class<? extends T> clazz) {
		mClazz = clazz;
		mMapper = sMapper;
	}

	public JacksonJSONListParser(Class<? extends T> clazz, ObjectMapper mapper) {
		mClazz = clazz;
		mMapper = mapper;
	}
	
	@Override
	public List<T> handle(ExecutionContext context, Reader rawResult) throws ResponseException{

		try {
			// Builds a List collection type at runtime so Jackson maps each element to mClazz
			// despite type erasure.
			List<? extends T> arr = mMapper.readValue(rawResult,  mMapper.getTypeFactory().constructCollectionType(List.class, mClazz));
			// Copying is needed because List<? extends T> cannot be returned as List<T>.
			return new ArrayList<T>(arr);
		} catch (JsonParseException e) {
			throw new ResponseException(e);
		} catch (JsonMappingException e) {
			throw new ResponseException(e);
		} catch (IOException e) {
			throw new ResponseException(e);
		} finally {
			// Runs on success and failure alike, so the handler owns and consumes the reader; a
			// failed close is only printed and never replaces the result.
			try {
				rawResult.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
