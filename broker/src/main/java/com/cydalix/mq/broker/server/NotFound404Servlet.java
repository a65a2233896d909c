package com.cydalix.mq.broker.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Default servlet answering 404 on every path no other servlet is mapped to.
 */
@SuppressWarnings("serial")
public class NotFound404Servlet extends HttpServlet {

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Overrides service() rather than doGet(), so every HTTP method gets the 404.
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

}
