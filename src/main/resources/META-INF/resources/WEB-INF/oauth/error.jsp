<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- The OAuth server's error page (OAuthFlowServlet). --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>OAuth error</title></head>
<body>
<h1>OAuth error</h1>
<p><c:out value="${errorMessage}"/></p>
</body>
</html>
