/*
 * Parses one JSON object from a Reader into an instance of the configured class using Jackson. A
 * static ObjectMapper is shared unless one is supplied. The reader is closed after every attempt,
 * and any parse or I/O failure becomes a ResponseException whose cause is the Jackson or I/O
 * error.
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

public class JacksonJSONObjectParser<T> implements ResultHandler<Reader, T> {
	
	/**
	 * Shared by every instance built without an explicit mapper.
	 */
	private static final ObjectMapper sMapper = new ObjectMapper();
	
	private Class<? extends T> mClazz;
	private ObjectMapper mMapper;
	
	public JacksonJSONObjectParser(Class<? extends T> clazz) {
		mClazz = clazz;
		mMapper = sMapper;
	}
	
	public JacksonJSONObjectParser(Class<? extends T> clazz, ObjectMapper mapper) {
		mClazz = clazz;
		mMapper = mapper;
	}
	
	@Override
	public T handle(ExecutionContext context, Reader rawResult) throws ResponseException{
		
		T result;
		try {
			// Reads the whole value from the reader; trailing content handling is left to the
			// mapper's configuration.
			result = mMapper.readValue(rawResult, mClazz);
		} catch (JsonParseException e) {
			throw new ResponseException(e);
		} catch (JsonMappingException e) {
			throw new ResponseException(e);
		} catch (IOException e) {
			throw new ResponseException(e);
		} finally {
			// Closing here means callers must not reuse the reader after handle returns or throws.
			try {
				rawResult.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
		
	}

}
