package com.draroren.librarian.domain.auth

import com.draroren.librarian.data.remote.dto.AppleLoginRequest
import com.draroren.librarian.data.remote.dto.AuthResponse
import com.draroren.librarian.data.remote.dto.EmailOtpRequest
import com.draroren.librarian.data.remote.dto.ForgotPasswordRequest
import com.draroren.librarian.data.remote.dto.ResetPasswordRequest
import com.draroren.librarian.data.remote.dto.SetInitialPasswordRequest
import com.draroren.librarian.data.remote.dto.DiscordLoginRequest
import com.draroren.librarian.data.remote.dto.EmailOtpVerifyRequest
import com.draroren.librarian.data.remote.dto.EmailPasswordLoginRequest
import com.draroren.librarian.data.remote.dto.GoogleLoginRequest
import com.draroren.librarian.data.remote.dto.RefreshTokenRequest
import com.draroren.librarian.data.remote.dto.RegisterRequest
import com.draroren.librarian.data.remote.dto.UsernamePasswordLoginRequest
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.util.AuthenticationException
import com.draroren.librarian.util.PendingApprovalException
import com.draroren.librarian.util.UserErrorContext
import com.draroren.librarian.util.UserErrorKind
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.ViewModel
import com.draroren.librarian.util.getPlatformName
import io.github.aakira.napier.Napier
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Drives every sign-in, registration, OTP, sign-out and token-refresh flow. A null Apple or
 * Discord client makes that sign-in report itself unavailable.
 */
class AuthViewModel(
    private val googleAuthClient: GoogleAuthClient,
    internal val authRepository: AuthRepository,
    private val tokenManager: TokenManager,
    private val appleAuthClient: AppleAuthClient? = null,
    private val discordAuthClient: DiscordAuthClient? = null
) : ViewModel() {


    internal val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * This is a rendezvous channel: send suspends until a collector takes the event, so each
     * launching coroutine waits at send until the UI collects. receiveAsFlow hands each event to
     * exactly one collector.
     */
    internal val _events = Channel<AuthEvent>()
    val events: Flow<AuthEvent> = _events.receiveAsFlow()

    // Signalled by handleSuccessfulAuth once the token and profile of a fresh
    // sign-in have been saved.
    private val _signInCompleted = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val signInCompleted: SharedFlow<Unit> = _signInCompleted.asSharedFlow()

    /**
     * This is only taken with tryLock, so duplicate sign-outs are discarded rather than queued.
     */
    private val signOutMutex = Mutex()

    // Serializes every refresh entry point (forceRefreshToken, getValidToken,
    // checkAuthStatus) so overlapping callers share one refresh instead of each
    // spending the same refresh token.
    private val refreshMutex = Mutex()

    init {
        // Session restore starts as soon as the view model is built, so state begins with
        // isInitializing true.
        checkAuthStatus()
    }

    /**
     * A pending approval is not an authentication problem: route it to the
     * dedicated pending-review event instead of an error.
     */
    private suspend fun handlePendingApproval(e: PendingApprovalException) {
        // wantsToLogin is cleared so the pending-review message is not replaced by a jump back
        // to sign-in.
        _state.value = _state.value.copy(
            isLoading = false,
            error = null,
            wantsToLogin = false
        )
        _events.send(AuthEvent.RegistrationPendingApproval(UserErrors.message(e)))
    }

    private fun checkAuthStatus() {
        viewModelScope.launch {
            // Clean up any leftover pending login from a previous session
            try { tokenManager.deletePendingLogin() } catch (_: Throwable) {}
            _state.value = _state.value.copy(isLoading = true, error = null, isInitializing = true)

            try {
                // Try valid token first; if expired, try refresh token before giving up
                val hasValidToken = tokenManager.hasValidToken()
                // A transient refresh failure counts as having a refresh, because only
                // AuthRequired compares false here. A network outage at startup therefore restores
                // the session without setting needsReauth; only a rejected or missing refresh
                // token does.
                val hasRefresh = hasValidToken || refreshSerialized(null) != TokenRefreshResult.AuthRequired

                // Even after a rejected refresh the stored tokens are not deleted, so either one
                // still being present keeps the user signed in, with needsReauth latched further
                // down.
                val hasToken = hasRefresh ||
                    tokenManager.getToken() != null ||
                    tokenManager.getRefreshToken() != null

                if (!hasToken) {
                    updateCachedToken(null)
                    _state.value = _state.value.copy(
                        isLoading = false,
                        isAuthenticated = false,
                        isInitializing = false,
                        user = null,
                        error = null  // Clear any previous errors
                    )
                    return@launch
                }

                val token = tokenManager.getToken()
                updateCachedToken(token)

                // Try to get current user, fall back to cached profile if that fails
                val user = try {
                    googleAuthClient.getCurrentUser()
                } catch (_: Exception) {
                    // Non-fatal: the cached-profile fallback below supplies the user.
                    null
                } ?: run {
                    // Fallback to cached profile
                    val cachedProfile = tokenManager.getUserProfile()
                    if (cachedProfile != null) {
                        User(
                            id = cachedProfile.id,
                            email = cachedProfile.email ?: "",
                            name = cachedProfile.name ?: "",
                            role = cachedProfile.role
                        )
                    } else null
                }

                // isAuthenticated is true even when user is null, which happens when the remote
                // lookup fails and no cached profile exists.
                _state.value = _state.value.copy(
                    isLoading = false,
                    isAuthenticated = true,
                    user = user,
                    error = null,  // Clear any errors on successful auth check
                    isInitializing = false,
                    // Neither a valid token nor an accepted refresh: the kept
                    // session needs the user to sign in again.
                    needsReauth = !hasRefresh
                )
            } catch (e: Exception) {
                // Only the in-memory token is cleared. Stored tokens and profile are left as they
                // are for the next start.
                updateCachedToken(null)
                _state.value = _state.value.copy(
                    isLoading = false,
                    isAuthenticated = false,
                    user = null,
                    // Never surface raw exception.message.
                    error = UserErrors.message(e),
                    isInitializing = false
                )
            }
        }
    }

    fun signInWithEmailPassword(email: String, password: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                // The check runs inside the try after isLoading was set, so the early return must
                // clear isLoading itself. Whitespace-only input counts as blank.
                if (email.isBlank() || password.isBlank()) {
                    val errorMsg = "Email and password are required"
                    _state.value = _state.value.copy(isLoading = false, error = errorMsg)
                    _events.send(AuthEvent.SignInError(errorMsg))
                    return@launch
                }

                // The client identifier is the platform name with "_client" appended.
                val request = EmailPasswordLoginRequest(email, password, getPlatformName() + "_client")
                val authResponse = authRepository.loginWithEmailPassword(request)
                handleSuccessfulAuth(authResponse)

            } catch (e: Exception) {
                if (e is PendingApprovalException) {
                    handlePendingApproval(e)
                    return@launch
                }
                val errorMessage = UserErrors.message(e, UserErrorContext.SIGN_IN)
                Napier.e("AuthViewModel: Exception during email/password auth: ${e.message}", e)
                _state.value = _state.value.copy(isLoading = false, error = errorMessage)
                _events.send(AuthEvent.SignInError(errorMessage))
            }
        }
    }

    fun signIn(platformContext: Any?) {
        viewModelScope.launch {
            Napier.d("AuthViewModel: Starting Google Sign-In")
            _state.value = _state.value.copy(isLoading = true, error = null, isInitializing = false)
            
            try {
                // With Android Client ID, no token exchange is needed
                // Just pass the platform context and await the result
                val result = googleAuthClient.signIn(platformContext)

                handleGoogleSignInResult(result)

            } catch (e: Exception) {
                // Raw exception logged, shown copy sanitized.
                Napier.e("AuthViewModel: Exception during sign-in: ${e.message}", e)
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = UserErrors.message(e, UserErrorContext.SIGN_IN)
                )
            }
        }
    }

    private suspend fun handleGoogleSignInResult(result: GoogleSignInResult) {
        try {
            // With Android Client ID, we just send the raw account data to our backend
            val googleEmail = result.user?.email
            Napier.d("AuthViewModel: Google sign-in result email: $googleEmail, hasIdToken: ${result.idToken != null}")
            
            if (result.user != null) {
                Napier.d("AuthViewModel: Google Sign-In successful (User obtained)")
                Napier.d("AuthViewModel: Using Android Client ID flow - sending raw account data")
                
                val request = GoogleLoginRequest(
                    idToken = result.idToken,
                    googleId = result.googleId,
                    email = result.user.email,
                    displayName = result.user.name,
                    picture = result.user.photoUrl
                )
                
                val authResponse = authRepository.loginWithGoogle(request)
                handleSuccessfulAuth(authResponse)

                Napier.d("AuthViewModel: Authentication complete")
            } else {
                Napier.w("AuthViewModel: Google Sign-In failed: ${result.error}")
                // result.error is shown as given, with a fixed fallback when it is null.
                val errorMessage = result.error ?: "Sign-in failed"
                _state.value = _state.value.copy(isLoading = false, error = errorMessage)
                _events.send(AuthEvent.SignInError(errorMessage))
            }
        } catch (e: Exception) {
            if (e is PendingApprovalException) {
                handlePendingApproval(e)
                return
            }
            // Show only a sanitized message; the raw exception goes to the log.
            val errorMessage = UserErrors.message(e, UserErrorContext.SIGN_IN)
            // The sanitized message is logged here, with the exception attached.
            Napier.e("AuthViewModel: Exception during authentication: $errorMessage", e)
            _state.value = _state.value.copy(isLoading = false, error = errorMessage)
            _events.send(AuthEvent.SignInError(errorMessage))
        }
    }
    
    // Username/password login
    fun signInWithUsernamePassword(username: String, password: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                if (username.isBlank() || password.isBlank()) {
                    val errorMsg = "Username and password are required"
                    _state.value = _state.value.copy(isLoading = false, error = errorMsg)
                    _events.send(AuthEvent.SignInError(errorMsg))
                    return@launch
                }

                val request = UsernamePasswordLoginRequest(username, password, getPlatformName() + "_client")
                val authResponse = authRepository.loginWithUsernamePassword(request)
                handleSuccessfulAuth(authResponse)

            } catch (e: Exception) {
                if (e is PendingApprovalException) {
                    handlePendingApproval(e)
                    return@launch
                }
                val errorMessage = UserErrors.message(e, UserErrorContext.SIGN_IN)
                Napier.e("AuthViewModel: Exception during username/password auth: ${e.message}", e)
                _state.value = _state.value.copy(isLoading = false, error = errorMessage)
                _events.send(AuthEvent.SignInError(errorMessage))
            }
        }
    }

    fun signInWithApple(platformContext: Any?) {
        viewModelScope.launch {
            val client = appleAuthClient
            // The unavailable path sends only the event; isLoading and error are left as they
            // were.
            if (client == null || !client.isAvailable()) {
                _events.send(AuthEvent.SignInError("Apple Sign-In is not available on this platform"))
                return@launch
            }
            _state.value = _state.value.copy(isLoading = true, error = null, isInitializing = false)
            try {
                val result = client.signIn(platformContext)
                // Only the identity token is required. authorizationCode, email and name may be
                // null.
                if (result.identityToken != null) {
                    val request = AppleLoginRequest(
                        identityToken = result.identityToken,
                        authorizationCode = result.authorizationCode,
                        email = result.user?.email,
                        name = result.user?.name
                    )
                    val authResponse = authRepository.loginWithApple(request)
                    handleSuccessfulAuth(authResponse)
                } else {
                    val errorMessage = result.error ?: "Apple Sign-In failed"
                    _state.value = _state.value.copy(isLoading = false, error = errorMessage)
                    _events.send(AuthEvent.SignInError(errorMessage))
                }
            } catch (e: Exception) {
                if (e is PendingApprovalException) {
                    handlePendingApproval(e)
                    return@launch
                }
                val errorMessage = UserErrors.message(e, UserErrorContext.SIGN_IN)
                _state.value = _state.value.copy(isLoading = false, error = errorMessage)
                _events.send(AuthEvent.SignInError(errorMessage))
            }
        }
    }

    fun signInWithDiscord(platformContext: Any?) {
        viewModelScope.launch {
            val client = discordAuthClient
            if (client == null || !client.isAvailable()) {
                _events.send(AuthEvent.SignInError("Discord Sign-In is not available on this platform"))
                return@launch
            }
            _state.value = _state.value.copy(isLoading = true, error = null, isInitializing = false)
            try {
                val result = client.signIn(platformContext)
                // These arguments are positional, so their order must match DiscordLoginRequest's
                // constructor.
                if (result.accessToken != null) {
                    val request = DiscordLoginRequest(
                        result.accessToken,
                        result.discordUserId,
                        null,
                        result.user?.email,
                        result.user?.name,
                        result.user?.photoUrl
                    )
                    val authResponse = authRepository.loginWithDiscord(request)
                    handleSuccessfulAuth(authResponse)
                } else {
                    val errorMessage = result.error ?: "Discord Sign-In failed"
                    _state.value = _state.value.copy(isLoading = false, error = errorMessage)
                    _events.send(AuthEvent.SignInError(errorMessage))
                }
            } catch (e: Exception) {
                if (e is PendingApprovalException) {
                    handlePendingApproval(e)
                    return@launch
                }
                val errorMessage = UserErrors.message(e, UserErrorContext.SIGN_IN)
                _state.value = _state.value.copy(isLoading = false, error = errorMessage)
                _events.send(AuthEvent.SignInError(errorMessage))
            }
        }
    }

    fun register(email: String, username: String, password: String, name: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)

            try {
                if (email.isBlank() || username.isBlank() || password.isBlank() || name.isBlank()) {
                    val errorMsg = "All fields are required"
                    _state.value = _state.value.copy(isLoading = false, error = errorMsg)
                    _events.send(AuthEvent.SignInError(errorMsg))
                    return@launch
                }

                if (!isValidEmail(email)) {
                    val errorMsg = "Invalid email address"
                    _state.value = _state.value.copy(isLoading = false, error = errorMsg)
                    _events.send(AuthEvent.SignInError(errorMsg))
                    return@launch
                }

                // length counts UTF-16 code units, not user-visible characters.
                if (password.length < 8) {
                    val errorMsg = "Password must be at least 8 characters"
                    _state.value = _state.value.copy(isLoading = false, error = errorMsg)
                    _events.send(AuthEvent.SignInError(errorMsg))
                    return@launch
                }

                // The response is discarded on purpose: registration never saves a token or signs
                // in.
                authRepository.register(
                    RegisterRequest(email, username, password, name)
                )

                // Account is created but still awaiting administrator approval:
                // report it as pending. Never sign in or persist a session from
                // a registration response.
                val msg = UserErrors.forKind(UserErrorKind.PENDING_APPROVAL)
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = null,
                    wantsToLogin = false,
                    wantsToRegister = false
                )
                _events.send(AuthEvent.RegistrationPendingApproval(msg))

            } catch (e: Exception) {
                // Registration failures all take the generic error path here;
                // PendingApprovalException is not special-cased the way it is in the sign-in
                // flows.
                val errorMessage = UserErrors.message(e)
                Napier.e("AuthViewModel: Exception during registration: ${e.message}", e)
                _state.value = _state.value.copy(isLoading = false, error = errorMessage)
                _events.send(AuthEvent.SignInError(errorMessage))
            }
        }
    }

    // Alias for requestPasswordResetOtp.
    fun requestPasswordReset(email: String) = requestPasswordResetOtp(email)

    // Confirm a password reset with the emailed code and the new password.
    fun resetPassword(email: String, token: String, password: String, confirmPassword: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                authRepository.resetPassword(ResetPasswordRequest(email, token, password, confirmPassword))
                // A successful reset does not sign in; it only returns to the sign-in screen.
                _state.value = _state.value.copy(isLoading = false, wantsToLogin = true)
            } catch (e: Exception) {
                handleOtpError(e, email)
            }
        }
    }

    // Request an email OTP for passwordless sign-in, then move to the
    // "enter your code" step.
    fun requestOtp(email: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                authRepository.requestEmailOtp(EmailOtpRequest(email))
                // otpRequestedForEmail lets the code screen know which address the OTP was sent to.
                _state.value = _state.value.copy(isLoading = false, otpRequestedForEmail = email, otpSent = true)
            } catch (e: Exception) {
                handleOtpError(e, email)
            }
        }
    }

    // Request a password-reset OTP, then move to the "enter your code" step
    // like `requestOtp`.
    fun requestPasswordResetOtp(email: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                authRepository.requestPasswordReset(ForgotPasswordRequest(email))
                // Sharing otpRequestedForEmail and otpSent with requestOtp means the same code-entry
                // screen serves both flows.
                _state.value = _state.value.copy(isLoading = false, otpRequestedForEmail = email, otpSent = true)
            } catch (e: Exception) {
                handleOtpError(e, email)
            }
        }
    }

    // Verify an emailed code; on success the response carries the JWT and we
    // reuse the standard sign-in tail.
    fun verifyOtp(email: String, code: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val authResponse = authRepository.verifyEmailOtp(
                    EmailOtpVerifyRequest(email = email, code = code)
                )
                handleSuccessfulAuth(authResponse)
            } catch (e: Exception) {
                handleOtpError(e, email)
            }
        }
    }

    // Verify an OTP delivered as a deep-link token.
    fun handleOtpDeepLink(token: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val authResponse = authRepository.verifyEmailOtp(
                    EmailOtpVerifyRequest(token = token)
                )
                handleSuccessfulAuth(authResponse)
            } catch (e: Exception) {
                // No email is known for a deep-link token, so an empty string is passed.
                handleOtpError(e, "")
            }
        }
    }

    fun verifyMagicLinkToken(token: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val authResponse = authRepository.verifyEmailOtp(
                    EmailOtpVerifyRequest(token = token)
                )
                handleSuccessfulAuth(authResponse)
            } catch (e: Exception) {
                if (e is PendingApprovalException) {
                    handlePendingApproval(e)
                    return@launch
                }
                // Unlike handleOtpDeepLink, a failed magic link also sends the user back to
                // sign-in.
                val errorMessage = UserErrors.message(e)
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = errorMessage,
                    wantsToLogin = true
                )
                _events.send(AuthEvent.SignInError(errorMessage))
            }
        }
    }

    // Shared post-auth tail for every method that mints a JWT: persist the
    // token, refresh the cache + profile, enter the signed-in state, and
    // raise signInCompleted plus either SignInSuccess or MustChangePassword.
    internal suspend fun handleSuccessfulAuth(authResponse: AuthResponse) {
        // Store token using platform-agnostic token manager
        tokenManager.saveToken(authResponse.jwtToken)
        // A login response without a refresh token must not clear a refresh
        // token we already hold from an earlier login.
        authResponse.refreshToken?.let { tokenManager.saveRefreshToken(it) }
        // Update cached token for sync access
        updateCachedToken(authResponse.jwtToken)

        // Save user profile for offline access
        tokenManager.saveUserProfile(
            userId = authResponse.id.toString(),
            email = authResponse.email ?: "",
            name = authResponse.displayName,
            role = authResponse.role
        )

        // A fresh login clears the needsReauth latch.
        // mustChangePassword true means the account still has to replace its
        // initial password; keep it in state and emit the matching event.
        val mustChangePassword = authResponse.mustChangePassword == true
        _state.value = _state.value.copy(
            isLoading = false,
            isAuthenticated = true,
            user = User(
                id = authResponse.id.toString(),
                email = authResponse.email ?: "",
                name = authResponse.displayName,
                role = authResponse.role
            ),
            error = null,
            needsReauth = false,
            wantsToLogin = false,
            otpRequestedForEmail = null,
            mustChangePassword = mustChangePassword
        )
        // tryEmit never suspends because of the one-slot buffer. With no collector subscribed at
        // that moment, the signal is dropped, since there is no replay.
        _signInCompleted.tryEmit(Unit)
        if (!mustChangePassword) {
            _events.send(AuthEvent.SignInSuccess)
        } else {
            _events.send(AuthEvent.MustChangePassword)
        }
    }

    // Shared OTP error tail: a PendingApproval response is not an auth
    // failure, so re-route it instead of surfacing a generic error.
    internal suspend fun handleOtpError(e: Exception, email: String) {
        if (e is PendingApprovalException) {
            handlePendingApproval(e)
            return
        }
        val errorMessage = UserErrors.message(e)
        _state.value = _state.value.copy(isLoading = false, error = errorMessage)
        _events.send(AuthEvent.SignInError(errorMessage))
    }

    // Sets the real password for an account that signed in with an initial
    // password that must be changed.
    fun setInitialPassword(password: String, passwordConfirmation: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                authRepository.setInitialPassword(SetInitialPasswordRequest(password, passwordConfirmation))
                // Clearing the flag and sending SignInSuccess finishes the sign-in that
                // handleSuccessfulAuth held back with MustChangePassword.
                _state.value = _state.value.copy(isLoading = false, mustChangePassword = false)
                _events.send(AuthEvent.SignInSuccess)
            } catch (e: Exception) {
                val errorMessage = UserErrors.message(e)
                _state.value = _state.value.copy(isLoading = false, error = errorMessage)
                _events.send(AuthEvent.SignInError(errorMessage))
            }
        }
    }

    // Clear the transient OTP error / pending email once the screen has
    // surfaced it (so it doesn't replay on recomposition).
    fun resetOtpState() {
        // This also clears any unrelated error currently in state.
        _state.value = _state.value.copy(error = null, otpRequestedForEmail = null, otpSent = false)
    }

    internal fun isValidEmail(email: String): Boolean {
        // This only requires both characters somewhere in the string. "x.y@z" passes, and so does
        // "@.".
        return email.contains("@") && email.contains(".")
    }

    fun skipLogin() {
        viewModelScope.launch {
            // No token is written or cleared here. The user is marked authenticated with a null
            // user and whatever cached token is already held.
            _state.value = _state.value.copy(
                isLoading = false,
                isAuthenticated = true,
                user = null,
                error = null,
                wantsToLogin = false,
                wantsToRegister = false
            )
            _events.send(AuthEvent.SignInSuccess)
        }
    }

    fun startRegistration() {
        viewModelScope.launch {
            // This shares signOutMutex with signOut, so either call is dropped while the other is
            // in flight.
            if (!signOutMutex.tryLock()) return@launch
            try {
                signOutInternal(wantsToRegister = true)
            } finally {
                signOutMutex.unlock()
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // Non-blocking acquire: if a signOut is already in flight, drop the
            // duplicate. A later sign-out after the first one completes still
            // runs normally.
            if (!signOutMutex.tryLock()) return@launch
            try {
                signOutInternal(wantsToRegister = false)
            } finally {
                signOutMutex.unlock()
            }
        }
    }

    /**
     * Asks the server to email a verification code for deleting the signed-in
     * account.
     */
    fun requestAccountDeletionVerification() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                authRepository.requestAccountDeletionVerification()
                _state.value = _state.value.copy(isLoading = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = UserErrors.message(e)
                )
            }
        }
    }

    /**
     * Submits the emailed verification code and, on success, schedules the
     * account deletion server-side. Then performs the same local cleanup as
     * signOutInternal and flags wantsToLogin so the user is sent back to
     * sign-in.
     */
    fun scheduleAccountDeletion(verificationCode: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                // Local cleanup happens only after the server accepts the code. If this throws,
                // tokens and profile stay and only the error is shown. No server logout is made
                // here, and signOutMutex is not taken.
                authRepository.scheduleAccountDeletion(verificationCode)
                // Sign the user out locally.
                googleAuthClient.signOut()
                tokenManager.deleteToken()
                tokenManager.deleteRefreshToken()
                tokenManager.deleteUserProfile()

                updateCachedToken(null)

                _state.value = _state.value.copy(
                    isLoading = false,
                    isAuthenticated = false,
                    user = null,
                    wantsToLogin = true
                )

                _events.send(AuthEvent.SignOutSuccess)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = UserErrors.message(e)
                )
            }
        }
    }

    private suspend fun signOutInternal(wantsToRegister: Boolean) {
        _state.value = _state.value.copy(isLoading = true, error = null)

        try {
            googleAuthClient.signOut()

            // Best-effort server-side invalidation. Don't let failures
            // block local logout or surface error dialogs.
            try { authRepository.logout() } catch (_: Exception) {}

            tokenManager.deleteToken()
            tokenManager.deleteRefreshToken()
            tokenManager.deleteUserProfile()

            // Clear cached token
            updateCachedToken(null)

            _state.value = _state.value.copy(
                isLoading = false,
                isAuthenticated = false,
                user = null,
                error = null,
                wantsToLogin = true,
                wantsToRegister = wantsToRegister,
                mustChangePassword = false
            )

            _events.send(AuthEvent.SignOutSuccess)

        } catch (e: Exception) {
            _state.value = _state.value.copy(
                isLoading = false,
                // Never surface raw exception.message.
                error = UserErrors.message(e)
            )
        }
    }

    suspend fun refreshCurrentUserProfile(): User? {
        // A non-null token is not proof of validity: on a transient refresh failure getValidToken
        // returns the cached token.
        if (getValidToken() == null) {
            return null
        }
        return try {
            // updateUser also persists the fetched profile, in its own coroutine.
            authRepository.getCurrentUser()?.also { user ->
                updateUser(user)
            }
        } catch (error: Exception) {
            Napier.w("Failed to refresh current user profile", error, "AuthViewModel")
            null
        }
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun cancelRegistration() {
        _state.value = _state.value.copy(
            wantsToLogin = true,
            wantsToRegister = false
        )
    }

    fun updateUser(user: User) {
        _state.value = _state.value.copy(user = user)
        // State is updated at once, while the profile write runs later. A failed write leaves the
        // stored profile older than state.
        viewModelScope.launch {
            tokenManager.saveUserProfile(
                userId = user.id,
                email = user.email,
                name = user.name,
                role = user.role
            )
        }
    }

    // Public method to handle authentication success from external sources (like custom auth)
    fun handleExternalAuthSuccess(authResponse: AuthResponse) {
        viewModelScope.launch {
            handleSuccessfulAuth(authResponse)
        }
    }

    // Handle external token and username authentication, used when
    // authentication happens outside the standard auth flow
    fun handleExternalTokenAuth(token: String, username: String) {
        viewModelScope.launch {
            // Store token using platform-agnostic token manager
            tokenManager.saveToken(token)
            // Update cached token for sync access
            updateCachedToken(token)

            // The account as the server knows it (GET /user: id, e-mail, role), else the one the
            // sign-in answer gave; the name alone only when neither is at hand.
            val user = runCatching { authRepository.getCurrentUser() }.getOrNull()
                ?: _state.value.user
                ?: User(id = "", email = "", name = username, role = null)

            // Save user profile for offline access
            tokenManager.saveUserProfile(
                userId = user.id,
                email = user.email,
                name = user.name,
                role = user.role
            )

            // needsReauth is not reset here, unlike in handleSuccessfulAuth; nor is mustChangePassword,
            // which the sign-in answer set (handleSuccessfulAuth) for the same token.
            _state.value = _state.value.copy(
                isLoading = false,
                isAuthenticated = true,
                user = user,
                error = null,
                wantsToLogin = false,
                otpRequestedForEmail = null
            )
            _events.send(if (_state.value.mustChangePassword) AuthEvent.MustChangePassword else AuthEvent.SignInSuccess)
        }
    }

    // Outcome of a token refresh attempt.
    private enum class TokenRefreshResult {
        Refreshed,
        AuthRequired,
        TransientFailure
    }

    private suspend fun refreshTokenIfNeeded(): TokenRefreshResult {
        val refreshToken = tokenManager.getRefreshToken()
            // No refresh token: sign-in is required, unless the token storage
            // itself is unavailable.
            ?: return if (tokenManager.isStorageAvailable()) {
                TokenRefreshResult.AuthRequired
            } else {
                TokenRefreshResult.TransientFailure
            }

        return try {
            val response = authRepository.refreshToken(RefreshTokenRequest(refreshToken))
            tokenManager.saveToken(response.jwtToken)
            // A refresh response that rotates nothing must not destroy the
            // locally-held refresh token.
            if (!response.refreshToken.isNullOrBlank()) {
                tokenManager.saveRefreshToken(response.refreshToken)
            }
            updateCachedToken(response.jwtToken)
            TokenRefreshResult.Refreshed
        } catch (error: AuthenticationException) {
            Napier.e("Token refresh rejected, sign-in required", error, "AuthViewModel")
            TokenRefreshResult.AuthRequired
        } catch (error: Exception) {
            // Transient failure: KEEP the tokens for a later retry.
            Napier.e("Token refresh failed transiently, keeping session: ${error.message}", error, "AuthViewModel")
            TokenRefreshResult.TransientFailure
        }
    }

    // Marks the session as needing re-authentication.
    private fun markReauthNeeded() {
        _state.value = _state.value.copy(needsReauth = true)
    }

    // Runs the refresh under refreshMutex. `rejectedToken` is the access token the
    // caller saw rejected — if a concurrent refresh already rotated it, the waiter
    // reports Refreshed without spending the refresh token again.
    private suspend fun refreshSerialized(rejectedToken: String?): TokenRefreshResult = refreshMutex.withLock {
        // With a rejected token, a stored token that differs from it means another caller already
        // rotated it. For example, A and B both see "t1" rejected; A refreshes to "t2"; B then
        // finds "t2" != "t1" and returns Refreshed without a second network call. A null stored
        // token falls through to a real refresh.
        val refreshedMeanwhile = if (rejectedToken != null) {
            val current = tokenManager.getToken()
            current != null && current != rejectedToken
        } else {
            // Without a rejected token, a still-valid stored token is enough to count as
            // refreshed.
            tokenManager.hasValidToken()
        }
        val result = if (refreshedMeanwhile) TokenRefreshResult.Refreshed else refreshTokenIfNeeded()
        // A successful refresh clears a latched needsReauth while still holding the lock.
        if (result == TokenRefreshResult.Refreshed && _state.value.needsReauth) {
            _state.value = _state.value.copy(needsReauth = false)
        }
        result
    }

    // Refreshes after `rejectedToken` was rejected. Serialized with every other
    // refresh entry point via refreshMutex; a concurrent caller reuses the
    // already-rotated token.
    suspend fun forceRefreshToken(rejectedToken: String): String? {
        // The token is re-read after Refreshed because a waiter may report success without having
        // refreshed itself.
        return when (refreshSerialized(rejectedToken)) {
            TokenRefreshResult.Refreshed -> {
                val refreshedToken = tokenManager.getToken()
                updateCachedToken(refreshedToken)
                refreshedToken
            }
            TokenRefreshResult.AuthRequired -> {
                // The needsReauth latch is set outside refreshMutex. A later successful
                // refreshSerialized clears it again.
                markReauthNeeded()
                null
            }
            // Transient: no verdict about the session.
            TokenRefreshResult.TransientFailure -> null
        }
    }

    suspend fun getValidToken(): String? {
        // First check if current token is valid
        if (tokenManager.hasValidToken()) {
            val token = tokenManager.getToken()
            updateCachedToken(token)
            return token
        }

        return when (refreshSerialized(null)) {
            TokenRefreshResult.Refreshed -> {
                val newToken = tokenManager.getToken()
                updateCachedToken(newToken)
                newToken
            }
            // A transient failure must not wipe the session: fall back to the last
            // cached token (which may itself be expired).
            TokenRefreshResult.TransientFailure -> _cachedToken
            // Sign-in required: latch needsReauth and return null instead of throwing
            TokenRefreshResult.AuthRequired -> {
                markReauthNeeded()
                null
            }
        }
    }

    // Property for getting cached token synchronously
    val currentToken: String?
        get() = _cachedToken

    // Internal cache for the JWT token, used for synchronous access.
    private var _cachedToken: String? = null

    private fun updateCachedToken(token: String?) {
        // Only whether a token is set is logged, never its value.
        Napier.v("AuthViewModel: Updating cached token: ${if (token != null) "TOKEN_SET" else "TOKEN_CLEARED"}")
        _cachedToken = token
    }
}
