// Stand-in for the runtime's API (not rebuilt here): a servlet that the runtime serves on its
// admin port at contextPath.
package com.dravivo.m2ee.appcontainer

import javax.servlet.http.HttpServlet

trait ContextAdminHandler {
  def contextPath: String

  def servlet: HttpServlet
}
