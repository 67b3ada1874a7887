/*
 * Holds a request's data, null on failure, with its required response.
 */
package de.rendavia.ticketkauf.service;

import de.rendavia.mticket.request.BaseHttpResponse;

import java.util.Objects;

public class RequestResult<T>
{

	private final BaseHttpResponse response;

	private final T data;

	public RequestResult(T data, BaseHttpResponse response)
	{
		// The response carries the error status when data is absent.
		Objects.requireNonNull(response, "response == null");

		this.response = response;
		this.data = data;
	}

	public BaseHttpResponse getResponse()
	{
		return response;
	}

	public T getData()
	{
		return data;
	}

}
